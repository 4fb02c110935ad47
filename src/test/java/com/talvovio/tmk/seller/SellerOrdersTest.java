/*
 * Drives the seller's order screen through Robolectric and checks rows by order kind and status,
 * their countdown text, and the payout and close actions with their effects on the server state.
 * It also checks the screens a row opens and what happens when log-in, the token or the network
 * fails. Most tests start from a seller's my page through seller, open the list with orders, and
 * switch tabs with tab, which waits for a new adapter. Buttons that ask before acting are answered
 * through confirm, and server-side effects are read back with row(table, key, value). Two tests
 * set the static MyPublic.debugEnabled flag and save an expired token to reach the log-in paths.
 */
package com.talvovio.tmk.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talvovio.tmk.MyPublic;
import com.talvovio.tmk.R;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.MyActivity;
import com.talvovio.tmk.ui.ProductDtlActivity;
import com.talvovio.tmk.ui.order.ExtendReportActivity;
import com.talvovio.tmk.ui.order.ExtendReqActivity;
import com.talvovio.tmk.ui.seller.SellerOrderActivity;
import com.talvovio.tmk.ui.uc.AccountRecordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.Set;

/** Job 4: the seller's orders (商家订单): tabs, countdown, payout, close, requirements and report. */
public class SellerOrdersTest extends SellerTest {
    /**
     * Id of the order RecyclerView, used both to find the list and as the view that tab and list
     * wait on for rows.
     */
    static final int LIST = R.id.rvSeller_Order_List;

    /**
     * Clicks the given entry on the my page, such as clSeller_Order_Tk or clSeller_Order_Mf, to
     * choose the kind of orders. It returns once the list shows at least one row, which may be the
     * empty placeholder.
     */
    SellerOrderActivity orders(MyActivity my, int entry) {
        return list(my, entry, SellerOrderActivity.class, LIST);
    }

    @Test
    public void ordersByKindAndStatusCountDownTheirTime() throws Exception {
        login("13800000001", "buyer123");
        // The order is placed through the user API with the buyer's token; seller() then logs in
        // again, so later calls carry the seller's token.
        app.postRequest("getdatauser?action=OrderTkAdd", "&token=" + app.getUserToken() + "&pProId=103");
        MyActivity my = seller("13900000001", "seller123");
        SellerOrderActivity so = orders(my, R.id.clSeller_Order_Tk);
        RecyclerView rv = so.findViewById(LIST);
        View r = row(rv, 0);
        assertEquals("待推广", text(r, R.id.tvSeller_Order_Status));
        assertEquals("商务修身衬衫", text(r, R.id.tvSeller_Order_ProTitle));
        assertEquals("13800000001", text(r, R.id.tvSeller_Order_Buyer));
        // A row waiting to be promoted offers the requirements and report buttons but not close,
        // which appears only for a timed-out order below.
        assertTrue(shown(r, R.id.btnSeller_Order_Tgyq) && shown(r, R.id.btnSeller_Order_Tgbg));
        assertFalse(shown(r, R.id.btnSeller_Order_Close));
        String left = text(r, R.id.tvSeller_Order_TimeLeft);
        // A freshly placed order has just under 24 hours left, so its text starts at 23 hours 59
        // minutes; left is passed as the message so a failure shows the actual text.
        assertTrue(left, left.startsWith("剩余:23时59分"));
        // The text has to change while the screen stays open, which shows the countdown keeps
        // updating the bound row.
        waitUntil(() -> !text(row(rv, 0), R.id.tvSeller_Order_TimeLeft).equals(left));

        // The second status tab lists order 301 waiting for its payout, the same row whose pay
        // button the payout test uses.
        tab(so, R.id.tvSeller_Order_Nav_Status2, LIST);
        assertEquals("301", text(row(rv, 0), R.id.tvSeller_Order_No));
        assertEquals("待发薪酬", text(row(rv, 0), R.id.tvSeller_Order_Status));
        assertTrue(shown(row(rv, 0), R.id.btnSeller_Order_Pay));

        // the free kind, opened from the my page: an order whose time is up can be closed
        SellerOrderActivity mf = orders(my, R.id.clSeller_Order_Mf);
        RecyclerView list = mf.findViewById(LIST);
        // On this kind the second status tab carries a different caption than on the first kind,
        // so the tab labels depend on the kind that was opened.
        assertEquals("待返现", text(mf, R.id.tvSeller_Order_Nav_Status2));
        r = row(list, 0);
        assertEquals("303", text(r, R.id.tvSeller_Order_No));
        // Order 303 has run out of time, so the time text is replaced by the timeout text and the
        // price caption changes as well.
        assertEquals("购买超时", text(r, R.id.tvSeller_Order_TimeLeft));
        assertEquals("下单价：", text(r, R.id.tvSeller_Order_ActPriceCap));
        // confirm clicks close and feeds result code 1 back for the dialog screen, standing for
        // the seller accepting.
        confirm(mf, r.findViewById(R.id.btnSeller_Order_Close));
        waitUntil(() -> "订单已关闭！".equals(toast()));
        // With its only order gone, the list shows the placeholder row instead of being left
        // empty.
        assertTrue(shown(row(list, 0), R.id.clSeller_Order_Empty));
        // Closing deletes order 303 from the server state and gives its slot back to product 108,
        // whose CountLeftBack then reads 10.
        assertNull(row("orders", "OrderID", "303"));
        assertEquals(10, row("products", "ProID", "108").getInt("CountLeftBack"));
    }

    /**
     * Pays out order 301 of the first kind, then order 302 of the Mk kind, and checks the buyer's
     * balance after each step and the account records at the end.
     */
    @Test
    public void payingOutAfterConfirmGrowsTheBuyersBalanceAndAccountRecords() throws Exception {
        MyActivity my = seller("13900000001", "seller123");
        SellerOrderActivity so = orders(my, R.id.clSeller_Order_Tk);
        RecyclerView rv = so.findViewById(LIST);
        tab(so, R.id.tvSeller_Order_Nav_Status2, LIST);
        confirm(so, row(rv, 0).findViewById(R.id.btnSeller_Order_Pay));
        waitUntil(() -> "发放薪酬成功！".equals(toast()));
        // The status changes only after the list reloads, so the test waits for it separately from
        // the toast.
        waitUntil(() -> text(row(rv, 0), R.id.tvSeller_Order_Status).equals("已完成"));
        assertFalse(shown(row(rv, 0), R.id.btnSeller_Order_Pay));
        // User 1's UserSave reads 101 after the payout and 111 after the cashback below, so the
        // cashback adds 111 − 101 = 10.
        assertEquals(101, row("users", "UserId", "1").getDouble("UserSave"), 0.001);

        // The kind tab reloads the list, and its first row is order 302, which also offers the pay
        // button.
        tab(so, R.id.clSeller_Order_Nav_Kind_Mk, LIST);
        assertEquals("302", text(row(rv, 0), R.id.tvSeller_Order_No));
        confirm(so, row(rv, 0).findViewById(R.id.btnSeller_Order_Pay));
        waitUntil(() -> "返现成功！".equals(toast()));
        assertEquals(111, row("users", "UserId", "1").getDouble("UserSave"), 0.001);

        // Logging in as the buyer replaces the saved token, so the record screen lists that
        // buyer's records.
        login("13800000001", "buyer123");
        AccountRecordActivity records = open(AccountRecordActivity.class);
        RecyclerView recs = records.findViewById(R.id.rvUC_Account_Rec);
        // Three records are expected: row 0 is the cashback and row 1 the payout; the third is not
        // checked.
        waitUntil(() -> recs.getAdapter() != null && recs.getAdapter().getItemCount() == 3);
        assertEquals("购物返现", text(row(recs, 0), R.id.tvUC_Account_Title));
        // CurMoney shows the balance after the record, 111 yuan, which matches UserSave above.
        assertEquals("111元", text(row(recs, 0), R.id.tvUC_Account_Rec_CurMoney));
        assertEquals("推广薪酬", text(row(recs, 1), R.id.tvUC_Account_Title));
    }

    /**
     * From the row of order 301, clicks the requirements button, the report button and the product
     * picture, and checks the intent that each one starts.
     */
    @Test
    public void anOrderOpensItsProductRequirementsAndTheBuyersReport() throws Exception {
        SellerOrderActivity so = orders(seller("13900000001", "seller123"), R.id.clSeller_Order_Tk);
        RecyclerView rv = so.findViewById(LIST);
        tab(so, R.id.tvSeller_Order_Nav_Status2, LIST);
        View r = row(rv, 0);
        // The requirements screen is only checked through its intent and is never opened; it
        // starts asynchronously, so the test waits before calling next.
        r.findViewById(R.id.btnSeller_Order_Tgyq).performClick();
        waitUntil(() -> shadowOf(so).peekNextStartedActivity() != null);
        Intent req = next(so);
        assertEquals(ExtendReqActivity.class.getName(), req.getComponent().getClassName());
        // The requirements travel as one string whose items are separated by '|'.
        assertEquals("收藏宝贝并截图|加入购物车并截图", req.getStringExtra("tgyq"));
        assertEquals("圆领纯棉T恤", req.getStringExtra("proTitle"));

        // tap opens the report screen with a copy of the started intent and keeps that intent in
        // started for the extras checks below.
        ExtendReportActivity report = tap(so, r.findViewById(R.id.btnSeller_Order_Tgbg), ExtendReportActivity.class);
        assertEquals("已收藏并加入购物车，截图见附件", started.getStringExtra("content"));
        // isSeller is passed as the string "1".
        assertEquals("1", started.getStringExtra("isSeller"));
        report.finish();

        // The picture starts the product detail screen with the order's product id, 102, as a
        // string extra.
        r.findViewById(R.id.imgSeller_Order_ProPic).performClick();
        Intent dtl = next(so);
        assertEquals(ProductDtlActivity.class.getName(), dtl.getComponent().getClassName());
        assertEquals("102", dtl.getStringExtra("proID"));
    }

    /**
     * With no user saved, the screen starts the log-in screen for a result at once.
     */
    @Test
    public void withoutAValidTokenTheOrdersAskForLogIn() throws Exception {
        SellerOrderActivity so = open(SellerOrderActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(so).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // With debugEnabled off and the seller saved with an expired token, the log-in request can
        // arrive later, so the test waits for it.
        MyPublic.debugEnabled = false;
        app.saveUser("3", "13900000001", "expired");
        SellerOrderActivity again = open(SellerOrderActivity.class);
        waitUntil(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * On the awaiting-payout tab, expires the token and checks that both pulls spring back while
     * the shown rows still work. It then cuts the network and checks the error view and its retry.
     */
    @Test
    public void aFailedOrOfflineLoadEndsItsPullAndTheShownRowsStillWork() throws Exception {
        SellerOrderActivity so = orders(seller("13900000001", "seller123"), R.id.clSeller_Order_Tk);
        RecyclerView rv = so.findViewById(LIST);
        PullRefreshLayout prl = so.findViewById(R.id.prlSeller_Order_List);
        tab(so, R.id.tvSeller_Order_Nav_Status2, LIST);
        View r = row(rv, 0);

        // the session has run out (log-in already offered): the next page and the reload are refused
        MyPublic.debugEnabled = true;
        app.saveUser("3", "13900000001", "expired");
        // Scrolled to the end, the upward pull of -300 asks for the next page; the list sits
        // offset upward while the request runs and must return to 0 once it is refused.
        rv.scrollBy(0, 10000);
        pull(prl, -300);
        assertTrue(rv.getTranslationY() < 0);
        waitUntil(() -> rv.getTranslationY() == 0);
        // Back at the top, the downward pull of +300 asks for a reload, with the same spring-back.
        rv.scrollBy(0, -10000);
        pull(prl, 300);
        assertTrue(rv.getTranslationY() > 0);
        waitUntil(() -> rv.getTranslationY() == 0);
        // The row bound before the failures still opens its product, so the refused loads left the
        // shown rows in place.
        r.findViewById(R.id.imgSeller_Order_ProPic).performClick();
        assertEquals("102", next(so).getStringExtra("proID"));

        // without a network the pull ends at once and the retry view shows
        login("13900000001", "seller123");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored before the retry.
        NetworkInfo on = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        pull(prl, 300);
        // State view 3 is the error view holding the retry button; by then the pull offset is
        // already back at 0 and the network toast has shown.
        waitUntil(() -> prl.getStateView(3).getVisibility() == View.VISIBLE);
        assertEquals(0, rv.getTranslationY(), 0);
        assertEquals("网络连接失败，请检查网络！", toast());
        shadowOf(cm).setActiveNetworkInfo(on);
        // With the network restored, the retry reloads the tab and order 301 shows again.
        prl.getStateView(3).findViewById(R.id.error_refresh).performClick();
        waitUntil(() -> rv.getVisibility() == View.VISIBLE && rv.getChildCount() > 0);
        assertEquals("301", text(row(rv, 0), R.id.tvSeller_Order_No));
    }

    /**
     * Finds the countdown thread that opening the orders starts, and checks that the thread ends
     * after the activity is paused, stopped and destroyed.
     */
    @Test
    public void closingTheOrdersEndsTheirCountdownThread() throws Exception {
        MyActivity my = seller("13900000001", "seller123");
        // The threads alive before the screen opens, so countdown can pick out only new ones.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        my.findViewById(R.id.clSeller_Order_Tk).performClick();
        // The screen is built from the intent that the entry click started, through a controller,
        // so its lifecycle can be driven to destroy.
        ActivityController<SellerOrderActivity> c = Robolectric.buildActivity(SellerOrderActivity.class, next(my)).setup();
        waitUntil(() -> countdown(before) != null);
        Thread t = countdown(before);
        c.pause().stop().destroy();
        waitUntil(() -> !t.isAlive());
    }

    /** The countdown thread started since the given threads were taken, or null. */
    static Thread countdown(Set<Thread> before) {
        // A thread counts when any frame of its stack belongs to
        // SellerOrderActivity$CountdownRunnable; threads already in before are skipped. The first
        // match in the map's unspecified order is returned.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            if (!before.contains(e.getKey()))
                for (StackTraceElement f : e.getValue())
                    if (f.getClassName().endsWith("SellerOrderActivity$CountdownRunnable")) return e.getKey();
        // null until a new thread is running the runnable, which the waitUntil above polls for.
        return null;
    }

    /**
     * Two buyers each order products 101, 102 and 103, so the all-status tab is long enough to
     * scroll, and checks the last row keeps counting down its own order.
     */
    @Test
    public void scrolledRowsCountDownTheirOwnOrders() throws Exception {
        // Each buyer logs in first, so every order carries that buyer's token.
        for (String[] buyer : new String[][]{{"13800000001", "buyer123"}, {"13800000002", "buyer234"}}) {
            login(buyer[0], buyer[1]);
            for (String id : new String[]{"101", "102", "103"})
                app.postRequest("getdatauser?action=OrderTkAdd", "&token=" + app.getUserToken() + "&pProId=" + id);
        }
        SellerOrderActivity so = orders(seller("13900000001", "seller123"), R.id.clSeller_Order_Tk);
        RecyclerView rv = so.findViewById(LIST);
        tab(so, R.id.tvSeller_Order_Nav_Status0, LIST);
        // The tab holds six orders; position 5, the last one, is order 301.
        assertEquals(6, rv.getAdapter().getItemCount());
        // 301, the oldest, waits for its payout for days; the new orders have less than a day left
        waitUntil(() -> text(row(rv, 5), R.id.tvSeller_Order_No).equals("301") && text(row(rv, 5), R.id.tvSeller_Order_TimeLeft).contains("天"));
        String left = text(row(rv, 5), R.id.tvSeller_Order_TimeLeft);
        // The text read after scrolling down must still change, so the row bound during scrolling
        // counts down the order it now shows.
        waitUntil(() -> !text(row(rv, 5), R.id.tvSeller_Order_TimeLeft).equals(left));
    }

    /**
     * Binds existing view holders to other positions of a fresh adapter and checks that nothing
     * from the previous order stays.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void aRowBoundAgainShowsOnlyItsNewOrder() throws Exception {
        login("13800000001", "buyer123");
        app.postRequest("getdatauser?action=OrderTkAdd", "&token=" + app.getUserToken() + "&pProId=103");
        // The buyer places a Tk order on 103 and an Fl order on 105; the seller then pays order
        // 301 through the seller API with the seller's token.
        app.postRequest("getdatauser?action=OrderFlAdd", "&token=" + app.getUserToken() + "&pProId=105");
        MyActivity my = seller("13900000001", "seller123");
        post("OrderTkRebates", "&pOrderId=301");
        SellerOrderActivity so = orders(my, R.id.clSeller_Order_Mk);
        RecyclerView rv = so.findViewById(LIST);
        // Status 3 of the Mk kind has no order, so row 0 is the placeholder, and its holder is
        // kept for rebinding.
        tab(so, R.id.tvSeller_Order_Nav_Status3, LIST);
        RecyclerView.ViewHolder empty = rv.getChildViewHolder(row(rv, 0));
        assertTrue(shown(empty.itemView, R.id.clSeller_Order_Empty));
        tab(so, R.id.tvSeller_Order_Nav_Status0, LIST);
        // Bound to position 0 of the all-status adapter, the placeholder holder must show the item
        // layout and get a minimum height of 0.
        RecyclerView.Adapter a = rv.getAdapter();
        a.bindViewHolder(empty, 0);
        assertTrue(shown(empty.itemView, R.id.clSeller_Order_Item));
        assertEquals(0, ((ConstraintLayout) empty.itemView).getMinHeight());
        // the row of 302, awaiting its payout, bound to the pending 105 offers no payout
        RecyclerView.ViewHolder h = a.createViewHolder(rv, 0);
        a.bindViewHolder(h, 1);
        assertTrue(shown(h.itemView, R.id.btnSeller_Order_Pay));
        a.bindViewHolder(h, 0);
        assertFalse(shown(h.itemView, R.id.btnSeller_Order_Pay));

        // the row of an order with time left, bound to the completed 301, drops the time
        tab(so, R.id.clSeller_Order_Nav_Kind_Tk, LIST);
        // Switching the kind and the status gives a new adapter, so it is read again.
        tab(so, R.id.tvSeller_Order_Nav_Status0, LIST);
        a = rv.getAdapter();
        h = a.createViewHolder(rv, 0);
        // Position 0 still has time left; position 1 is the completed order 301, whose time text
        // must be blank rather than the previous countdown.
        a.bindViewHolder(h, 0);
        assertTrue(text(h.itemView, R.id.tvSeller_Order_TimeLeft).startsWith("剩余:"));
        a.bindViewHolder(h, 1);
        assertEquals("已完成", text(h.itemView, R.id.tvSeller_Order_Status));
        assertEquals("", text(h.itemView, R.id.tvSeller_Order_TimeLeft));
    }
}
