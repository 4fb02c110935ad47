/*
 * Checks the seller's product management screen against the stub shop server. It covers tab and
 * page listing, putting a product on sale with its deposit, taking it off and back on, refreshing
 * its rank by hand and on a timer, settling, re-editing and closing, log-in prompts, offline and
 * expired reloads, and row rebinding. Products are seeded by posting server actions before the
 * list opens, and actions go through the row buttons. Each effect is read both from the rows and
 * from the server's users, products and money tables.
 */
package com.talvovio.tmk.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.talvovio.tmk.MyPublic;
import com.talvovio.tmk.R;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.MyActivity;
import com.talvovio.tmk.ui.seller.AutoRefreshDlgActivity;
import com.talvovio.tmk.ui.seller.ProductBalanceActivity;
import com.talvovio.tmk.ui.seller.ProductOnSaleActivity;
import com.talvovio.tmk.ui.seller.SellerProductActivity;

import org.junit.Test;

/** Job 3: manage products (商品管理): tabs, paging, on sale, off sale, close, refresh, settle, re-edit. */
public class ProductsTest extends SellerTest {
    static final int LIST = R.id.rvSeller_Product_List;

    /**
     * Opens the list through the given entry on the My screen.
     */
    SellerProductActivity products(MyActivity my, int entry) {
        return list(my, entry, SellerProductActivity.class, LIST);
    }

    /**
     * Builds the AddPro query for one draft of class 4 with requirement 1. count fills both
     * CountBack and Count, while reward fills only RewardBack; so draft("1", url, 100, 12.5) gives
     * 100 copies at 12.50 each.
     */
    static String draft(String style, String url, int count, double reward) {
        return "&pClassId=4&pUrl=" + url + "&pTitle=t&pActPrice=49&pDescription=d&pProPushStyle=" + style
                + "&pCountBack=" + count + "&pRewardBack=" + reward + "&pCount=" + count + "&pRequirementList=1";
    }

    @Test
    public void tabsAndPagesListTheSellersProducts() throws Exception {
        MyActivity my = seller("13900000001", "seller123");
        // Thirty new drafts fill exactly one page of 30, which pushes the existing draft 109 onto
        // the second page.
        for (int n = 0; n < 30; n++)
            post("AddPro", draft("0", "https://item.taobao.com/item.htm?id=600001", 1, 0));
        SellerProductActivity sp = products(my, R.id.clMy_ProMgr_Mk);
        RecyclerView rv = sp.findViewById(LIST);
        // The Mk entry first shows the empty-list row.
        assertTrue(shown(row(rv, 0), R.id.clSeller_Product_Empty));

        tab(sp, R.id.tvSeller_Product_Status0, LIST);
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("111", text(row(rv, 0), R.id.tvSeller_Product_No));
        assertEquals("返现：", text(row(rv, 0), R.id.tvSeller_Product_RewardCap));
        tab(sp, R.id.tvSeller_Product_Status4, LIST);
        assertEquals("已结束", text(row(rv, 0), R.id.tvSeller_Product_Status));
        assertEquals("结算时间：2024-05-30 18:00:00", text(row(rv, 0), R.id.tvSeller_Product_BalanceTime));
        // Going to Mf and back to status 0 shows a different first product, 108, so each entry
        // lists its own products.
        tab(sp, R.id.clSeller_Product_Mf, LIST);
        tab(sp, R.id.tvSeller_Product_Status0, LIST);
        assertEquals("108", text(row(rv, 0), R.id.tvSeller_Product_No));

        // Tk drafts: a first page of 30, and the rest when the list is pulled up at its end
        tab(sp, R.id.clSeller_Product_Tk, LIST);
        tab(sp, R.id.tvSeller_Product_Status1, LIST);
        assertEquals(30, rv.getAdapter().getItemCount());
        assertEquals("0.50元/份", text(row(rv, 0), R.id.tvSeller_Product_Reward));
        // The list is scrolled to its last row and then waited on until it cannot scroll further,
        // because only at the end does an upward drag ask for the next page.
        rv.scrollToPosition(29);
        waitUntil(() -> !rv.canScrollVertically(1));
        View pull = sp.findViewById(R.id.prlSeller_Product_List);
        long t = SystemClock.uptimeMillis();
        // A drag at x 100 from y 400 through 300 to 100, with all events stamped at one time,
        // moves the finger up 300 px. The list then grows to 31 rows, with 109 as the extra one.
        for (int[] m : new int[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}})
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 100, m[1], 0));
        waitUntil(() -> rv.getAdapter().getItemCount() == 31);
        assertEquals("109", text(row(rv, 30), R.id.tvSeller_Product_No));
    }

    @Test
    public void puttingOnSaleTakesTheDepositFromTheBalanceThenTheCreditOrIsRefused() throws Exception {
        MyActivity my = seller("13900000001", "seller123");
        // Cash-back style 1 with 100 copies at 12.5 makes a deposit of 100 × 12.50 = 1250.00.
        post("AddPro", draft("1", "https://item.taobao.com/item.htm?id=600004", 100, 12.5));
        SellerProductActivity sp = products(my, R.id.clMy_ProMgr_Mk);
        RecyclerView rv = sp.findViewById(LIST);
        assertEquals("12.50元/份", text(row(rv, 0), R.id.tvSeller_Product_Reward));
        ProductOnSaleActivity on = tap(sp, row(rv, 0).findViewById(R.id.btnSeller_Product_OnSale), ProductOnSaleActivity.class);
        assertEquals("返现", text(on, R.id.tvProduct_OnSale_Subject1));
        assertEquals("100份", text(on, R.id.tvProduct_OnSale_Count1));
        assertEquals("￥1250.00", text(on, R.id.tvProduct_OnSale_Pay1));
        assertEquals("1000.00", text(on, R.id.tvProduct_OnSale_Save));
        assertEquals("500.00", text(on, R.id.tvProduct_OnSale_Credit));

        // only the balance (仅用存款支付): 1000 is short of 1250
        on.findViewById(R.id.clProduct_OnSale_PayStyle0).performClick();
        // The refusal appears in the screen's message line rather than as a toast, and the screen
        // stays open.
        on.findViewById(R.id.btnProduct_OnSale).performClick();
        waitUntil(() -> shown(on.getWindow().getDecorView(), R.id.tvProduct_OnSale_Msg));
        assertEquals("账户存款和信用额度不足以抵扣薪酬托管,请去充值！", text(on, R.id.tvProduct_OnSale_Msg));
        assertFalse(on.isFinishing());

        // the balance, then the credit
        on.findViewById(R.id.clProduct_OnSale_PayStyle1).performClick();
        // Pay style 1 takes the balance first and the rest from credit: 1000 from the balance and
        // 1250 − 1000 = 250 from the 500.00 credit.
        on.findViewById(R.id.btnProduct_OnSale).performClick();
        waitUntil(on::isFinishing);
        assertEquals("提交上架成功！", toast());
        back(sp, on);
        // The product leaves this tab, which falls back to its empty row.
        assertTrue(shown(row(rv, 0), R.id.clSeller_Product_Empty));
        // The balance is now 0 and 250 of credit is used. A money record of −1000 covers the part
        // paid from the balance, and UserInterval reads 400.
        assertEquals(0, row("users", "UserId", "3").getDouble("UserSave"), 0.001);
        assertEquals(250, row("users", "UserId", "3").getDouble("UserCreditUsed"), 0.001);
        assertEquals(400, row("users", "UserId", "3").getDouble("UserInterval"), 0.001);
        assertEquals(-1000, row("money", "MoneyTitle", "商品上架托管").getDouble("MoneyCount"), 0.001);
        String id = row("products", "Title", "t").getString("ProID");
        // The style-1 listing, page 1 of 30, now includes the product's id.
        assertTrue(app.postRequest("getdata?action=GetProductFl", "&pStyle=1&pageIndex=1&pageSize=30").contains("\"ProID\":\"" + id + "\""));
    }

    @Test
    public void onSaleProductsAreTakenOffPutBackRefreshedAndRefreshedAutomatically() throws Exception {
        SellerProductActivity sp = products(seller("13900000001", "seller123"), R.id.clMy_ProMgr_Tk);
        RecyclerView rv = sp.findViewById(LIST);
        tab(sp, R.id.tvSeller_Product_Status2, LIST);
        assertEquals("103", text(row(rv, 0), R.id.tvSeller_Product_No));

        // The row stays in this tab but turns to not on sale and offers resale, and the server's
        // IsOnSale drops to 0.
        confirm(sp, row(rv, 0).findViewById(R.id.btnSeller_Product_OffSale));
        waitUntil(() -> "商品已下架".equals(toast()));
        waitUntil(() -> text(row(rv, 0), R.id.tvSeller_Product_Status).equals("未上架"));
        assertTrue(shown(row(rv, 0), R.id.btnSeller_Product_ReSale));
        assertEquals(0, row("products", "ProID", "103").getInt("IsOnSale"));
        confirm(sp, row(rv, 0).findViewById(R.id.btnSeller_Product_ReSale));
        waitUntil(() -> text(row(rv, 0), R.id.tvSeller_Product_Status).equals("已上架"));

        // A manual refresh costs one point, which leaves UserInterval at 499.
        confirm(sp, row(rv, 0).findViewById(R.id.btnSeller_Product_Refresh));
        waitUntil(() -> "刷新排位成功，消耗1积分".equals(toast()));
        assertEquals(499, row("users", "UserId", "3").getDouble("UserInterval"), 0.001);

        AutoRefreshDlgActivity dlg = tap(sp, row(rv, 0).findViewById(R.id.btnSeller_Product_Auto), AutoRefreshDlgActivity.class);
        assertEquals("每刷新排前一次消耗【1.0】积分", text(dlg, R.id.tvSelect_Item_Hint));
        // OK with no time chosen is refused.
        dlg.findViewById(R.id.tvSelect_Ok).performClick();
        assertEquals("请选择自动刷新时间！", toast());
        // The Hour2 option is stored as RefleshTimeRate 120 with RefleshTimeOk 1, and the row
        // swaps its auto button for a stop button.
        dlg.findViewById(R.id.clSelect_Item_Hour2).performClick();
        dlg.findViewById(R.id.tvSelect_Ok).performClick();
        back(sp, dlg);
        waitUntil(() -> shown(row(rv, 0), R.id.btnSeller_Product_StopAuto));
        assertEquals("自动刷新排位设置成功", toast());
        assertEquals("1", row("products", "ProID", "103").getString("RefleshTimeOk"));
        assertEquals("120", row("products", "ProID", "103").getString("RefleshTimeRate"));

        // Stopping needs no confirmation, and it sets RefleshTimeOk back to 0.
        row(rv, 0).findViewById(R.id.btnSeller_Product_StopAuto).performClick();
        waitUntil(() -> shown(row(rv, 0), R.id.btnSeller_Product_Auto));
        assertEquals("已停止自动刷新排位", toast());
        assertEquals("0", row("products", "ProID", "103").getString("RefleshTimeOk"));
    }

    @Test
    public void productsAreClosedSettledAndReEdited() throws Exception {
        MyActivity my = seller("13900000001", "seller123");
        // 101 and 102 are put on sale through the server first, so that both show in status 3 and
        // can be settled or closed.
        post("ProOnSale", "&pProID=101");
        post("ProOnSale", "&pProID=102");
        SellerProductActivity sp = products(my, R.id.clMy_ProMgr_Tk);
        RecyclerView rv = sp.findViewById(LIST);
        tab(sp, R.id.tvSeller_Product_Status3, LIST);
        assertEquals("102", text(row(rv, 0), R.id.tvSeller_Product_No));

        // 102 has an order awaiting payout: it can be neither settled nor closed
        ProductBalanceActivity bal = tap(sp, row(rv, 0).findViewById(R.id.btnSeller_Product_Balance), ProductBalanceActivity.class);
        // The refusal shows in the screen's message, and the screen stays open, so it is finished
        // by hand before the next tap.
        bal.findViewById(R.id.btnProduct_Balance).performClick();
        waitUntil(() -> text(bal, R.id.tvProduct_Balance_Msg).equals("商品还有未完成的订单，不能结算"));

        // 101: its unused deposit returns to the balance
        bal.finish();
        ProductBalanceActivity bal1 = tap(sp, row(rv, 1).findViewById(R.id.btnSeller_Product_Balance), ProductBalanceActivity.class);
        assertEquals("推广", text(bal1, R.id.tvProduct_Balance_Subject1));
        // 101's unused deposit is ￥22.00, which is consistent with a balance going from 1000.00 to
        // 1022.
        assertEquals("￥22.00", text(bal1, R.id.tvProduct_Balance_Back1));
        bal1.findViewById(R.id.btnProduct_Balance).performClick();
        waitUntil(bal1::isFinishing);
        assertEquals("商品结算完成！", toast());
        back(sp, bal1);
        waitUntil(() -> text(row(rv, 1), R.id.tvSeller_Product_Status).equals("已结束"));
        // A settled row offers re-edit and no longer offers settle.
        assertTrue(shown(row(rv, 1), R.id.btnSeller_Product_ReEdit));
        assertFalse(shown(row(rv, 1), R.id.btnSeller_Product_Balance));
        assertEquals(1022, row("users", "UserId", "3").getDouble("UserSave"), 0.001);

        confirm(sp, row(rv, 1).findViewById(R.id.btnSeller_Product_ReEdit));
        // Re-edit turns 101 back into a draft with Status 0, so it leaves this tab and one row
        // remains.
        waitUntil(() -> "商品已转为待提交，可重新编辑".equals(toast()) && rv.getAdapter().getItemCount() == 1);
        assertEquals("0", row("products", "ProID", "101").getString("Status"));

        // Row 0 is now 102, and its unfinished order also blocks closing.
        confirm(sp, row(rv, 0).findViewById(R.id.btnSeller_Product_Close));
        waitUntil(() -> "商品还有未完成的订单，不能关闭".equals(toast()));
        tab(sp, R.id.tvSeller_Product_Status1, LIST);
        assertEquals("109", text(row(rv, 0), R.id.tvSeller_Product_No));
        // Closing 109 in the drafts tab removes it and sets Closed to 1, which leaves the
        // re-edited 101 first.
        confirm(sp, row(rv, 0).findViewById(R.id.btnSeller_Product_Close));
        waitUntil(() -> "商品已关闭".equals(toast()));
        waitUntil(() -> text(row(rv, 0), R.id.tvSeller_Product_No).equals("101"));
        assertEquals(1, row("products", "ProID", "109").getInt("Closed"));
    }

    @Test
    public void withoutAValidTokenTheListAsksForLogIn() throws Exception {
        SellerProductActivity sp = open(SellerProductActivity.class);
        // With no saved user, the log-in screen is started with no wait.
        assertEquals(LoginActivity.class.getName(), shadowOf(sp).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The expired-token case runs with the static debug flag off, and its log-in request comes
        // later, hence the wait.
        MyPublic.debugEnabled = false;
        app.saveUser("3", "13900000001", "expired");
        SellerProductActivity again = open(SellerProductActivity.class);
        waitUntil(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), ask.getComponent().getClassName());
    }

    @Test
    public void aReloadingOfflineOrRefusedListKeepsItsRowsAndEndsItsPull() throws Exception {
        SellerProductActivity sp = products(seller("13900000001", "seller123"), R.id.clMy_ProMgr_Tk);
        RecyclerView rv = sp.findViewById(LIST);
        PullRefreshLayout prl = sp.findViewById(R.id.prlSeller_Product_List);
        // a row tapped while its list reloads is still that row
        View r = row(rv, 0);
        sp.findViewById(R.id.tvSeller_Product_Status1).performClick();
        // The status tap starts a reload, and the Edit tap on the old row view must still pass
        // that row's own product number as proId.
        r.findViewById(R.id.btnSeller_Product_Edit).performClick();
        assertEquals(text(r, R.id.tvSeller_Product_No), shadowOf(sp).getNextStartedActivityForResult().intent.getStringExtra("proId"));
        waitUntil(() -> rv.getVisibility() == View.VISIBLE && rv.getChildCount() > 0);

        // without a network the pull ends at once and the retry view shows
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo on = cm.getActiveNetworkInfo();
        // With no active network, the pull fails at once: state view 3 shows and the list slides
        // back to 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        pull(prl, 300);
        waitUntil(() -> prl.getStateView(3).getVisibility() == View.VISIBLE);
        assertEquals(0, rv.getTranslationY(), 0);
        shadowOf(cm).setActiveNetworkInfo(on);
        // Once the network is restored, the retry button reloads the rows.
        prl.getStateView(3).findViewById(R.id.error_refresh).performClick();
        waitUntil(() -> rv.getVisibility() == View.VISIBLE && rv.getChildCount() > 0);

        // the session has run out: the next page asks for log-in, and its pull ends
        app.saveUser("3", "13900000001", "expired");
        // Scrolling far past the end leaves the list at its last row, so the upward pull asks for
        // the next page.
        rv.scrollBy(0, 10000);
        while (shadowOf(sp).getNextStartedActivityForResult() != null) ; // forgets the screens opened so far
        pull(prl, -300);
        // The list is shifted up during the pull and must return to 0 after the log-in request, so
        // the pull does not stay open.
        assertTrue(rv.getTranslationY() < 0);
        waitUntil(() -> shadowOf(sp).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(sp).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(0, rv.getTranslationY(), 0);
    }

    /**
     * The raw Adapter calls below are unchecked, hence the suppression.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void aRowBoundAgainShowsOnlyItsNewProductsStatusAndButtons() throws Exception {
        MyActivity my = seller("13900000001", "seller123");
        post("ProOnSale", "&pProID=104");
        post("ProOnSale", "&pProID=111");
        SellerProductActivity sp = products(my, R.id.clMy_ProMgr_Mk);
        RecyclerView rv = sp.findViewById(LIST);
        // The holder showing the empty row is kept and rebound to a real product once the tab
        // loads.
        RecyclerView.ViewHolder empty = rv.getChildViewHolder(row(rv, 0));
        assertTrue(shown(empty.itemView, R.id.clSeller_Product_Empty));
        tab(sp, R.id.tvSeller_Product_Status0, LIST);
        RecyclerView.Adapter a = rv.getAdapter();
        a.bindViewHolder(empty, 0);
        assertTrue(shown(empty.itemView, R.id.clSeller_Product_Item));
        // Nothing of the empty row's sizing carries over: the rebound product row has a min height
        // of 0.
        assertEquals(0, ((ConstraintLayout) empty.itemView).getMinHeight());

        // 111 off sale and sold out, 110 settled, 105 listed, 104 off sale with units left
        RecyclerView.ViewHolder h = a.createViewHolder(rv, 0);
        a.bindViewHolder(h, 1);
        // Binding position 2 after 1 must leave nothing from the settled 110: 105 shows as listed,
        // with its status block and settlement time hidden.
        a.bindViewHolder(h, 2);
        assertEquals("已上架", text(h.itemView, R.id.tvSeller_Product_Status));
        assertFalse(shown(h.itemView, R.id.clSeller_Product_Status));
        assertFalse(shown(h.itemView, R.id.tvSeller_Product_BalanceTime));
        a.bindViewHolder(h, 3);
        // 104 offers resale, but rebinding to 111 hides the resale button again, and rebinding to
        // 110 hides the settle button.
        assertTrue(shown(h.itemView, R.id.btnSeller_Product_ReSale));
        a.bindViewHolder(h, 0);
        assertFalse(shown(h.itemView, R.id.btnSeller_Product_ReSale));
        a.bindViewHolder(h, 1);
        assertFalse(shown(h.itemView, R.id.btnSeller_Product_Balance));
    }
}
