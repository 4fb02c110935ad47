/*
 * Drives ProductDtlActivity: showing a product from the server, asking for log-in when there is no
 * token, the view and shop intents, cart and favourites, buying or taking a task through
 * DialogActivity confirmations, and reloading after a restart. Helpers open the screen for a
 * proID, read text views, use the top-right popup menu, wait for a toast and count rows in the
 * server state. The confirm helper plays DialogActivity's part by opening it from the started
 * intent, tapping OK and handing the result back. Server-side effects are checked through
 * ShopServer.state() or direct postRequest calls.
 */
package com.talvovio.tmk.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ShopTest;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.ProductDtlActivity;
import com.talvovio.tmk.ui.order.OrderActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

/** Issue 5, job 4: the product detail screen. */
public class ProductDtlTest extends ShopTest {

    private ProductDtlActivity detail(String proId) {
        // The screen reads the product id from the proID extra.
        return open(ProductDtlActivity.class, new Intent().putExtra("proID", proId));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the top-right menu and taps one of its entries. */
    static void menu(ProductDtlActivity dtl, int entry) {
        dtl.findViewById(R.id.imgProDtl_Menu).performClick();
        // The popup is found as the application's latest popup window, and the entry is looked up
        // inside its content view.
        shadowOf(dtl.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    private void toast(String text) {
        // Waits for an exact text match on the latest toast; back-to-back steps expect different
        // texts, so an earlier toast cannot satisfy a later wait.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private int rows(String table, String key, String value) throws Exception {
        JSONArray a = new JSONObject(ShopServer.state()).getJSONArray(table);
        int n = 0;
        // optString gives an empty string for a missing key, so rows without that key never count
        // toward a non-empty value.
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString(key).equals(value)) n++;
        return n;
    }

    @Test
    public void showsTheProductFromTheServer() {
        ProductDtlActivity dtl = detail("101");
        assertEquals("夏季碎花连衣裙", text(dtl, R.id.tvPro_Dtl_Title));
        assertEquals("129", text(dtl, R.id.tvPro_Dtl_ActPrice));
        // Product 101 is a reward task: the price line shows the pay per share, the button reads
        // as taking the reward, and the add-to-cart button is hidden.
        assertEquals("薪酬1.1元/份", text(dtl, R.id.tvPro_Dtl_xc));
        assertEquals("剩余 20 份", text(dtl, R.id.tvPro_Dtl_Count));
        assertEquals("￥199", text(dtl, R.id.tvPro_Dtl_Price));
        assertEquals("领取薪酬", text(dtl, R.id.tvProDtl_Bottom_GetXc));
        assertEquals(View.GONE, dtl.findViewById(R.id.clProDtl_Bottom_InCar).getVisibility());
        assertEquals(3, ((ViewPager) dtl.findViewById(R.id.vp)).getAdapter().getCount());
        assertEquals(2, ((RecyclerView) dtl.findViewById(R.id.rvPro_Dtl_Other_Pic)).getAdapter().getItemCount());

        ProductDtlActivity buy = detail("104");
        // Product 104 is a cash-back product: the line shows the cash back, the button reads as
        // buying, and add-to-cart is shown.
        assertEquals("返现10元/份", text(buy, R.id.tvPro_Dtl_xc));
        assertEquals("立即购买", text(buy, R.id.tvProDtl_Bottom_GetXc));
        assertEquals(View.VISIBLE, buy.findViewById(R.id.clProDtl_Bottom_InCar).getVisibility());
    }

    @Test
    public void withoutATokenEveryActionAsksForLogIn() {
        ProductDtlActivity dtl = detail("104");
        int[] buttons = {R.id.clProDtl_Bottom_See, R.id.clProDtl_Bottom_Shop, R.id.clProDtl_Bottom_InCar, R.id.clProDtl_Bottom_GetXc};
        for (int b : buttons) {
            dtl.findViewById(b).performClick();
            // getNextStartedActivityForResult removes the intent it returns, so each pass of the
            // loop sees the one started by its own button.
            assertEquals(LoginActivity.class.getName(), shadowOf(dtl).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
        menu(dtl, R.id.tvPop_Fav);
        // The favourites entry starts log-in too, and with the request code the app uses for
        // log-in.
        assertEquals(app.getLoginRequestCode(), shadowOf(dtl).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void viewIntentsCartAndFavouritesWithATokenAndAnExpiredOne() throws Exception {
        login("13800000001", "buyer123");
        ProductDtlActivity dtl = detail("104");
        // The view and shop buttons open ACTION_VIEW intents for the product's page and shop page.
        dtl.findViewById(R.id.clProDtl_Bottom_See).performClick();
        Intent see = next(dtl);
        assertEquals(Intent.ACTION_VIEW, see.getAction());
        assertEquals("https://item.taobao.com/item.htm?id=600004", see.getDataString());
        dtl.findViewById(R.id.clProDtl_Bottom_Shop).performClick();
        assertEquals("https://shop.m.taobao.com/shop/shop_index.htm?shop_id=77002", next(dtl).getDataString());

        dtl.findViewById(R.id.clProDtl_Bottom_InCar).performClick();
        toast("添加成功");
        // The cart count, the app's copy and the server's cart all record product 104 once.
        assertEquals(1, app.getCartCount());
        JSONObject cart = new JSONObject(app.postRequest("getdatauser?action=GetCart", "&token=" + app.getUserToken()));
        assertEquals("104", cart.getJSONArray("InfoList").getJSONObject(0).getString("CartProId"));
        dtl.findViewById(R.id.clProDtl_Bottom_InCar).performClick();
        // A second add is refused by the server with its own message, and the count stays at 1.
        toast("购物车中已有该商品");
        assertEquals(1, app.getCartCount());

        menu(dtl, R.id.tvPop_Fav);
        toast("收藏成功");
        assertEquals(1, app.getFavoriteCount());
        assertEquals(1, rows("favs", "FavProId", "104"));

        // Replacing the saved token with one the server does not know makes the next cart request
        // fail, and the screen answers by starting LoginActivity.
        app.saveUser("1", app.getUserName(), "expired");
        dtl.findViewById(R.id.clProDtl_Bottom_InCar).performClick();
        // The failure arrives through the network, so the test waits for the started intent before
        // reading it.
        waitUntil(() -> shadowOf(dtl).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), next(dtl).getComponent().getClassName());
    }

    /** Confirms the dialog the screen opened (as the user taps OK) and hands its result back. */
    private Intent confirm(ProductDtlActivity dtl, String msg) {
        // The dialog is started for a result after a server reply, so the test waits for it before
        // checking its class and message.
        waitUntil(() -> shadowOf(dtl).peekNextStartedActivityForResult() != null);
        IntentForResult asked = shadowOf(dtl).getNextStartedActivityForResult();
        assertEquals(DialogActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(msg, asked.intent.getStringExtra("msg"));
        // The dialog is opened from a copy of the started intent, and its result code is handed
        // back by hand with no data; the intent is returned so the caller can read extras such as
        // hint.
        DialogActivity dialog = open(DialogActivity.class, new Intent(asked.intent));
        dialog.findViewById(R.id.btnDlg_Ok).performClick();
        shadowOf(dtl).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), null);
        return asked.intent;
    }

    @Test
    public void buyingConfirmsThenOpensTheOrdersOnTheProductsTab() throws Exception {
        login("13800000001", "buyer123");
        ProductDtlActivity dtl = detail("107");
        dtl.findViewById(R.id.clProDtl_Bottom_GetXc).performClick();
        // Buying takes two dialogs: the confirmation, then a notice whose hint tells the order was
        // placed.
        confirm(dtl, "是否确认购买？");
        Intent done = confirm(dtl, "温馨提示");
        assertEquals("下单成功，请在订单中查看", done.getStringExtra("hint"));
        // After the notice, the screen starts OrderActivity and finishes.
        Intent toOrders = next(dtl);
        assertEquals(OrderActivity.class.getName(), toOrders.getComponent().getClassName());
        assertTrue(dtl.isFinishing());
        // The server now holds exactly one order for product 107.
        assertEquals(1, rows("orders", "ProID", "107"));

        // The intent from the detail screen decides which tab OrderActivity opens on; the red
        // indicator marks that tab.
        OrderActivity orders = open(OrderActivity.class, toOrders);
        RecyclerView list = orders.findViewById(R.id.rvOrder_List);
        waitUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null
                && "无线蓝牙耳机".equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvUC_Order_Rec_ProTitle)).getText().toString()));
        assertEquals(Color.parseColor("#f90c0c"), ((ColorDrawable) orders.findViewById(R.id.clOrder_Nav_Kind_Mf_Cur).getBackground()).getColor());
    }

    @Test
    public void takingATaskTheBuyerAlreadyHoldsShowsTheServersReason() throws Exception {
        login("13800000001", "buyer123");
        ProductDtlActivity dtl = detail("102");
        dtl.findViewById(R.id.clProDtl_Bottom_GetXc).performClick();
        confirm(dtl, "是否确认领取？");
        toast("您已领取过该商品，请先完成订单");
        // The server refuses the second task for product 102; the single existing order remains
        // and no new one is added.
        assertEquals(1, rows("orders", "ProID", "102"));
    }

    @Test
    public void aRestartThatLoadsMorePicturesKeepsThePagerToThePagesItBuilt() throws Exception {
        login("13900000001", "seller123");
        // A controller is used here instead of open so the screen can be stopped and restarted
        // within the test.
        ActivityController<ProductDtlActivity> screen = Robolectric.buildActivity(ProductDtlActivity.class,
                new Intent(app, ProductDtlActivity.class).putExtra("proID", "109")).setup();
        ViewPager pager = screen.get().findViewById(R.id.vp);
        assertEquals(3, pager.getAdapter().getCount());
        // the seller gives the draft four more pictures while the screen is in the background
        screen.pause().stop();
        // AddPro with pProID=109 edits the seller's existing draft, giving it four pictures in
        // place of the three shown.
        String edit = "&pProID=109&pClassId=4&pUrl=https://item.taobao.com/item.htm?id=600001&pTitle=t&pActPrice=49&pDescription=d"
                + "&pProPushStyle=0&pCount=1&pRequirementList=1&pPicUrl=a.png&pPicUrls=a.png|b.png|c.png|d.png";
        assertEquals(1, new JSONObject(app.postRequest("getdataseller?action=AddPro", "&token=" + app.getUserToken() + edit)).getInt("Code"));
        // The restart reloads the product, as the new title "t" shows.
        screen.restart().start().resume();
        assertEquals("t", text(screen.get(), R.id.tvPro_Dtl_Title));
        // ViewPager clamps a requested page to its count minus one; landing on page 2 shows the
        // pager still has only its three pages.
        pager.setCurrentItem(3);
        assertEquals(2, pager.getCurrentItem());
    }
}
