/*
 * Drives the cart screen under Robolectric against the stub shop server. Each test either logs in
 * first or lets the screen ask for a login, adds products to the cart, opens ShopCarActivity, and
 * waits for the RecyclerView adapter before it touches any row. User input is stood in for by view
 * clicks, by results handed back through shadowOf(...).receiveResult, and by private fields read
 * with ReflectionHelpers. The checks cover toasts, view text and the JSON text of
 * ShopServer.state(). In these tests product 105 costs 69, product 106 costs 19, and product 111
 * is no longer on sale.
 */
package com.talvovio.tmk.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.libs.RefreshListener;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.MainActivity;
import com.talvovio.tmk.ui.ProductDtlActivity;
import com.talvovio.tmk.ui.car.ShopCarActivity;
import com.talvovio.tmk.ui.order.OrderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ShopServer;

/** Issue 6 job 1: the cart (ShopCarActivity). */
public class CartTest extends BuyerTest {
    /**
     * Makes one AddCart call per id, in argument order, and the rows below come out in that same
     * order.
     */
    private void addToCart(String... proIds) {
        for (String id : proIds) buyer("AddCart", "&pProId=" + id);
    }

    @Test
    public void withoutTokenLogInOpensAndTheEmptyCartLoadsAfter() throws Exception {
        // The screen is opened with no session, so it starts the login screen for a result before
        // loading anything.
        ShopCarActivity cart = open(ShopCarActivity.class);
        Intent toLogin = shadowOf(cart).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        login("13800000002", "buyer234");
        // Once the login has happened, handing back result code 1 makes the cart load with the new
        // session.
        shadowOf(cart).receiveResult(toLogin, 1, new Intent());
        RecyclerView list = cart.findViewById(R.id.rvCart_Pro_List);
        waitUntil(() -> list.getAdapter() != null);
        // An empty cart still has one row, the placeholder whose empty view is shown, so the count
        // is 1 and not 0.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(list, 0).itemView.findViewById(R.id.clCart_Empty).getVisibility());
        assertEquals(0, app.getCartCount());
    }

    @Test
    public void selectAllOnlyTakesItemsOnSaleAndBuysThemAfterConfirming() throws Exception {
        login("13800000001", "buyer123");
        addToCart("105", "111", "106");
        ShopCarActivity cart = open(ShopCarActivity.class);
        RecyclerView list = cart.findViewById(R.id.rvCart_Pro_List);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Row 0 is product 105, row 1 is the ended product 111, and row 2 is product 106.
        assertEquals("已结束", text(row(list, 1), R.id.tvCart_Pro_Status));
        assertEquals("每日坚果混合装", text(row(list, 0), R.id.tvCart_Pro_Title));
        assertEquals("5元", text(row(list, 0), R.id.tvCart_Pro_Reward));
        View buy = cart.findViewById(R.id.btnShopCart_Buy);
        TextView sum = cart.findViewById(R.id.tvCart_Sum);

        // With nothing selected, buying only shows the prompt toast and starts no confirm screen.
        buy.performClick();
        assertEquals("请选择购买的商品！", ShadowToast.getTextOfLatestToast());

        cart.findViewById(R.id.imgCart_Select_All).performClick();
        // Select-all counts only the rows still on sale: 69 for 105 plus 19 for 106 gives 88.00,
        // and 111 is left out.
        assertEquals("88.00元", sum.getText().toString());
        assertTrue(buy.isEnabled());
        // Tapping the tick of the ended row changes nothing, so the sum stays 88.00.
        row(list, 1).itemView.findViewById(R.id.imgCart_Pro_Select).performClick();
        assertEquals("88.00元", sum.getText().toString());
        // Clearing the tick of 105 gives 88 minus 69, which is 19.00, so only 106 is left to buy.
        row(list, 0).itemView.findViewById(R.id.imgCart_Pro_Select).performClick();
        assertEquals("19.00元", sum.getText().toString());

        // Buy now starts the confirm screen for a result, and result code 1 accepts it.
        buy.performClick();
        Intent confirm = shadowOf(cart).getNextStartedActivityForResult().intent;
        assertEquals(DialogActivity.class.getName(), confirm.getComponent().getClassName());
        shadowOf(cart).receiveResult(confirm, 1, new Intent());
        // The bought row leaves the list (3 rows become 2), and the server holds an order for 106
        // but none for 105.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        String state = ShopServer.state();
        assertTrue(state.contains("\"ProID\":\"106\",\"BuyerId\":\"1\""));
        assertFalse(state.contains("\"ProID\":\"105\",\"BuyerId\":\"1\""));
        // After the purchase nothing is selected, so the sum drops back to 0.00.
        assertEquals("0.00元", sum.getText().toString());
    }

    @Test
    public void longPressMenuAddsToFavouritesAndDeletes() throws Exception {
        login("13800000001", "buyer123");
        addToCart("105", "106");
        ShopCarActivity cart = open(ShopCarActivity.class);
        RecyclerView list = cart.findViewById(R.id.rvCart_Pro_List);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // A long press on row 1 (product 106) builds the popup menu for that row.
        row(list, 1).itemView.performLongClick();
        // The menu is held in a private field. performIdentifierAction runs the chosen item as if
        // it were tapped.
        PopupMenu menu = ReflectionHelpers.getField(cart, "popupMenu");
        menu.getMenu().performIdentifierAction(R.id.menuCart_Fav, 0);
        waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, app.getFavoriteCount());
        assertTrue(ShopServer.state().contains("\"FavProId\":\"106\""));

        row(list, 0).itemView.performLongClick();
        // The field is read again after the second long press, so the delete acts on the menu
        // built for row 0 (product 105).
        menu = ReflectionHelpers.getField(cart, "popupMenu");
        menu.getMenu().performIdentifierAction(R.id.menuCart_Del, 0);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("透明防摔手机壳", text(row(list, 0), R.id.tvCart_Pro_Title));
        // The cart counter falls from 2 to 1 once 105 is deleted.
        assertEquals("1", ((TextView) cart.findViewById(R.id.tvCat_Hint)).getText().toString());
        assertFalse(ShopServer.state().contains("\"CartProId\":\"105\""));
        // after the delete, 全选 ticks the box of the row that is left
        cart.findViewById(R.id.imgCart_Select_All).performClick();
        // Only 106 is left, so select-all gives 19.00.
        assertEquals("19.00元", ((TextView) cart.findViewById(R.id.tvCart_Sum)).getText().toString());
        ImageView tick = row(list, 0).itemView.findViewById(R.id.imgCart_Pro_Select);
        // The tick image of the remaining row must come from the selected drawable resource.
        assertEquals(R.mipmap.ico_cbx_sel, shadowOf(tick.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pictureOpensTheProductAndTheBottomBarTheOtherScreens() throws Exception {
        login("13800000001", "buyer123");
        addToCart("105");
        ShopCarActivity cart = open(ShopCarActivity.class);
        RecyclerView list = cart.findViewById(R.id.rvCart_Pro_List);
        // A count of 1 also holds for the empty placeholder, as the first test shows, so the wait
        // also requires a real product row.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && row(list, 0).itemView.findViewById(R.id.clCart_Empty).getVisibility() != View.VISIBLE);
        row(list, 0).itemView.findViewById(R.id.imgCart_Pro_Pic).performClick();
        // Tapping the picture opens product detail and passes the row's product id as proID.
        Intent dtl = next(cart);
        assertEquals(ProductDtlActivity.class.getName(), dtl.getComponent().getClassName());
        assertEquals("105", dtl.getStringExtra("proID"));
        // The bottom-bar items start the order screen and the home screen.
        cart.findViewById(R.id.clBottom_Nav_Dd).performClick();
        assertEquals(OrderActivity.class.getName(), next(cart).getComponent().getClassName());
        cart.findViewById(R.id.clBottom_Nav_Home).performClick();
        assertEquals(MainActivity.class.getName(), next(cart).getComponent().getClassName());
    }

    @Test
    public void aRowTappedWhileTheCartReloadsAnswersAndOverlappingReloadsListEachItemOnce() throws Exception {
        login("13800000001", "buyer123");
        addToCart("105", "106");
        ShopCarActivity cart = open(ShopCarActivity.class);
        RecyclerView list = cart.findViewById(R.id.rvCart_Pro_List);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // The current adapter is kept so the test can tell when a reload replaces it.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        // The refresh listener is a private field of the pull layout. Calling onRefresh twice back
        // to back makes two reloads overlap.
        RefreshListener pull = ReflectionHelpers.getField(cart.findViewById(R.id.prlCart_Pro_List), "listener");
        pull.onRefresh();
        pull.onRefresh();
        // A tap during the reloads must still reach the shown rows: selecting only 105 gives
        // 69.00.
        row(list, 0).itemView.findViewById(R.id.imgCart_Pro_Select).performClick();
        assertEquals("69.00元", ((TextView) cart.findViewById(R.id.tvCart_Sum)).getText().toString());
        waitUntil(() -> list.getAdapter() != shown);
        // After the first new adapter appears, the pause gives the other reload time to finish,
        // and idle() delivers what it posted. The count of 2 (not 4) shows that no item is listed
        // twice.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void anUnreadableCartReplyEndsTheLoadingWithANotice() throws Exception {
        login("13800000001", "buyer123");
        ShopCarActivity cart = open(ShopCarActivity.class);
        // The screen's private handler is used to inject a reply ahead of the real one.
        Handler handler = ReflectionHelpers.getField(cart, "handler");
        // a GetCart reply that is not JSON, handled before the real one
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(1, "<html>502 Bad Gateway</html>"));
        // Only that injected message runs, so the assertions see the screen's reaction to the
        // unreadable reply alone.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("加载失败，请重试！", ShadowToast.getTextOfLatestToast());
        // State view 1 of the pull layout must be hidden again, so the loading does not stay on
        // screen.
        assertEquals(View.GONE, ((PullRefreshLayout) cart.findViewById(R.id.prlCart_Pro_List)).getStateView(1).getVisibility());
    }
}
