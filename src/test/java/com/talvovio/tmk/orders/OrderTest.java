/*
 * Exercises the my-orders screen against the stub shop server. Orders are created with buyer(...)
 * calls, and each test waits through orders(a, n) for a list of n rows before reading or tapping
 * views inside those rows. Status tabs and kind switches are driven by clicks. The pull layout's
 * private refresh listener is called directly. Network loss is simulated through the shadow
 * ConnectivityManager, and RequestWatch is used to hold back or record the threads that send
 * requests. Lifecycle tests build the activity with an ActivityController, so they can destroy it
 * and then count the countdown threads left running.
 */
package com.talvovio.tmk.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.RequestWatch;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.libs.RefreshListener;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.MyActivity;
import com.talvovio.tmk.ui.ProductDtlActivity;
import com.talvovio.tmk.ui.order.OrderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubserver.ShopServer;

/** Issue 6 job 2: my orders (OrderActivity). */
public class OrderTest extends BuyerTest {
    @Test
    public void myScreenPicksTheKindAndTheTabsPageAndCountDown() throws Exception {
        login("13800000001", "buyer123");
        // Creates the single order (product 105) whose title, 69 price and seller are checked
        // below.
        buyer("OrderFlAdd", "&pProId=105");
        MyActivity my = open(MyActivity.class);
        // The order entry on the my screen can start more than one intent, so the loop below skips
        // intents until it reaches the one for OrderActivity.
        my.findViewById(R.id.clMy_Order_Mk).performClick();
        Intent toOrders = next(my);
        while (!toOrders.getComponent().getClassName().equals(OrderActivity.class.getName())) toOrders = next(my);
        // Opening with that intent carries the kind chosen on the my screen over to the order
        // screen.
        OrderActivity a = open(OrderActivity.class, toOrders);
        RecyclerView list = orders(a, 1);
        RecyclerView.ViewHolder r = row(list, 0);
        assertEquals("待购买", text(r, R.id.tvUC_Order_Rec_Status));
        assertEquals("每日坚果混合装", text(r, R.id.tvUC_Order_Rec_ProTitle));
        assertEquals("返现:", text(r, R.id.tvUC_Order_Rec_RewardCap));
        assertEquals("69元", text(r, R.id.tvUC_Order_Rec_ActPrice));
        assertEquals("服饰商家", text(r, R.id.tvUC_Order_Rec_Sell));
        String left = text(r, R.id.tvUC_Order_Rec_TimeLeft);
        // A freshly created order starts at 23 hours 59 minutes left. The wait that follows proves
        // the countdown text keeps changing.
        assertTrue(left, left.startsWith("剩余:23时59分"));
        waitUntil(() -> !text(row(list, 0), R.id.tvUC_Order_Rec_TimeLeft).equals(left));

        // Status tab 2 shows order 302. Switching the kind to Tk within the same tab shows order
        // 301.
        a.findViewById(R.id.tvOrder_Nav_Status2).performClick();
        waitUntil(() -> text(row(a.findViewById(R.id.rvOrder_List), 0), R.id.tvUC_Order_No).equals("302"));
        a.findViewById(R.id.clOrder_Nav_Kind_Tk).performClick();
        waitUntil(() -> text(row(a.findViewById(R.id.rvOrder_List), 0), R.id.tvUC_Order_No).equals("301"));
        r = row(a.findViewById(R.id.rvOrder_List), 0);
        assertEquals("待薪酬", text(r, R.id.tvUC_Order_Rec_Status));
        assertEquals("薪酬:", text(r, R.id.tvUC_Order_Rec_RewardCap));
        // For this kind, the reward caption changes and the report button is shown on the row.
        assertEquals(View.VISIBLE, r.itemView.findViewById(R.id.btnUC_Order_Rec_Tgbg).getVisibility());
        // The label of status tab 1 also follows the chosen kind.
        assertEquals("待推广", ((TextView) a.findViewById(R.id.tvOrder_Nav_Status1)).getText().toString());

        // onLoadMore is called straight on the private listener. Once the layout reports that it
        // cannot load more, the list still holds one row, so the next page added nothing.
        PullRefreshLayout pull = a.findViewById(R.id.prlOrder_List);
        ((RefreshListener) ReflectionHelpers.getField(pull, "listener")).onLoadMore();
        waitUntil(() -> !(Boolean) ReflectionHelpers.getField(pull, "canLoadMore"));
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rvOrder_List)).getAdapter().getItemCount());
    }

    @Test
    public void withoutTokenLogInOpensAndTheEmptyListLoadsAfter() throws Exception {
        // With no session the screen starts the login screen for a result. Result code 1 then
        // loads the empty list.
        OrderActivity a = open(OrderActivity.class);
        Intent toLogin = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        login("13800000001", "buyer123");
        shadowOf(a).receiveResult(toLogin, 1, new Intent());
        orders(a, 0);
    }

    @Test
    public void closingAfterConfirmRemovesTheOrderAndAFailedCloseKeepsIt() throws Exception {
        login("13800000001", "buyer123");
        // Two Tk orders are created, for products 101 and 103.
        buyer("OrderTkAdd", "&pProId=101");
        buyer("OrderTkAdd", "&pProId=103");
        OrderActivity a = open(OrderActivity.class);
        RecyclerView list = orders(a, 2);
        String gone = text(row(list, 0), R.id.tvUC_Order_No), kept = text(row(list, 1), R.id.tvUC_Order_No);

        // Order kept is deleted on the server before its row is closed, so that close must fail.
        buyer("OrderTkDel", "&pOrderId=" + kept);
        // Close starts the confirm screen for a result, and result code 1 accepts it.
        click(row(list, 1), R.id.btnUC_Order_Rec_Close);
        Intent confirm = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(DialogActivity.class.getName(), confirm.getComponent().getClassName());
        shadowOf(a).receiveResult(confirm, 1, new Intent());
        waitUntil(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
        // The failed close leaves both rows in place.
        assertEquals(2, list.getAdapter().getItemCount());

        // Closing row 0 succeeds: 2 rows become 1, and the order is gone from the server state.
        click(row(list, 0), R.id.btnUC_Order_Rec_Close);
        confirm = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(confirm, 1, new Intent());
        waitUntil(() -> "订单已关闭！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(ShopServer.state().contains("\"OrderID\":\"" + gone + "\""));
        // the row left behind keeps counting down
        String left = text(row(list, 0), R.id.tvUC_Order_Rec_TimeLeft);
        waitUntil(() -> !text(row(list, 0), R.id.tvUC_Order_Rec_TimeLeft).equals(left));
    }

    @Test
    public void rowsOpenTheProductAndBuyInTheShopApp() throws Exception {
        login("13800000001", "buyer123");
        buyer("OrderFlAdd", "&pProId=105");
        // orderKind is preset to "1" so the screen opens on the kind that lists this OrderFlAdd
        // order.
        app.orderKind = "1";
        OrderActivity a = open(OrderActivity.class);
        RecyclerView list = orders(a, 1);
        click(row(list, 0), R.id.imgUC_Order_Rec_ProPic);
        Intent dtl = next(a);
        assertEquals(ProductDtlActivity.class.getName(), dtl.getComponent().getClassName());
        assertEquals("105", dtl.getStringExtra("proID"));
        // Buy opens an ACTION_VIEW intent on the product page for shop item 600005, which belongs
        // to product 105.
        click(row(list, 0), R.id.btnUC_Order_Rec_Buy);
        Intent buy = next(a);
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://item.taobao.com/item.htm?id=600005", buy.getDataString());
    }

    @Test
    public void shownOrdersStayTappableWhileARefreshIsPendingOrHasNoNetwork() throws Exception {
        login("13800000001", "buyer123");
        buyer("OrderTkAdd", "&pProId=101");
        OrderActivity a = open(OrderActivity.class);
        RecyclerView list = orders(a, 1);
        PullRefreshLayout pull = a.findViewById(R.id.prlOrder_List);
        RefreshListener refresh = ReflectionHelpers.getField(pull, "listener");
        // The current adapter is kept so the test can see when the reload has bound new rows.
        RecyclerView.Adapter<?> before = list.getAdapter();
        refresh.onRefresh();
        // After idling for one second the reload has been asked for, but the old rows are still
        // the ones shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the reload is asked for
        // A tap on an old row still opens that order's product.
        click(row(list, 0), R.id.imgUC_Order_Rec_ProPic);
        assertEquals("101", next(a).getStringExtra("proID"));
        waitUntil(() -> list.getAdapter() != before);

        // without a network the refresh ends on the retry view, whose button reloads once it is back
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo on = cm.getActiveNetworkInfo();
        // A null active network stands for no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        refresh.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("网络连接失败，请检查网络！", ShadowToast.getTextOfLatestToast());
        // State view 3 is the retry view that the failed refresh leaves on screen.
        assertEquals(View.VISIBLE, pull.getStateView(3).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(on);
        // With the network back, the retry button reloads, and the list becomes visible and
        // tappable again.
        pull.getStateView(3).findViewById(R.id.error_refresh).performClick();
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        click(row(list, 0), R.id.imgUC_Order_Rec_ProPic);
        assertEquals("101", next(a).getStringExtra("proID"));
    }

    @Test
    public void ofTwoTabsChosenQuicklyOnlyTheLastOnesOrdersShow() throws Exception {
        login("13800000001", "buyer123");
        buyer("OrderTkAdd", "&pProId=101");
        OrderActivity a = open(OrderActivity.class);
        RecyclerView list = orders(a, 1);
        // The watch is opened with true and, as used here, holds back GetOrderTk requests until
        // release(). Its senders are the threads that sent those requests.
        try (RequestWatch first = new RequestWatch("GetOrderTk", true)) {
            a.findViewById(R.id.tvOrder_Nav_Status0).performClick(); // its answer comes last
            // The first tab's request must already be held before the second tab is chosen.
            first.awaitSenders(1);
            a.findViewById(R.id.tvOrder_Nav_Status2).performClick();
            // The second tab's reply arrives first and shows order 301.
            waitUntil(() -> list.getAdapter().getItemCount() == 1 && text(row(list, 0), R.id.tvUC_Order_No).equals("301"));
            first.release();
            // Joining the held thread and idling the main looper delivers the stale reply before
            // the checks, which must still see only 301.
            first.senders.get(0).join();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("301", text(row(list, 0), R.id.tvUC_Order_No));
        }
    }

    @Test
    public void closingSendsItsRequestOffTheMainThread() throws Exception {
        login("13800000001", "buyer123");
        buyer("OrderTkAdd", "&pProId=101");
        OrderActivity a = open(OrderActivity.class);
        RecyclerView list = orders(a, 1);
        // The watch is opened with false and is used only to record which threads send OrderTkDel.
        try (RequestWatch close = new RequestWatch("OrderTkDel", false)) {
            click(row(list, 0), R.id.btnUC_Order_Rec_Close);
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 1, new Intent());
            waitUntil(() -> "订单已关闭！".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, close.senders.size());
            // Exactly one sender was recorded, and it is not the main looper's thread.
            assertTrue(close.senders.get(0) != Looper.getMainLooper().getThread());
        }
        // The dialog shown while closing is dismissed once the close completes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheScreenEndsItsCountdown() throws Exception {
        login("13800000001", "buyer123");
        buyer("OrderTkAdd", "&pProId=101");
        // The screen is built through a controller so its lifecycle can be driven up to destroy.
        ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class, new Intent(app, OrderActivity.class)).setup();
        RecyclerView list = orders(c.get(), 1);
        String left = text(row(list, 0), R.id.tvUC_Order_Rec_TimeLeft);
        waitUntil(() -> !text(row(list, 0), R.id.tvUC_Order_Rec_TimeLeft).equals(left));
        // The count is taken while the countdown is running. Destroying the screen must leave
        // exactly one fewer RefreshTask thread.
        long running = threadsIn("OrderActivity$RefreshTask");
        c.pause().stop().destroy();
        waitUntil(() -> threadsIn("OrderActivity$RefreshTask") == running - 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRowBoundAgainShowsOnlyItsNewOrder() throws Exception {
        login("13800000002", "buyer234");
        OrderActivity a = open(OrderActivity.class);
        // The holder of the empty-list placeholder row is kept so it can be reused for a real
        // order.
        RecyclerView.ViewHolder empty = row(orders(a, 0), 0);
        buyer("OrderTkAdd", "&pProId=101");
        buyer("OrderFlAdd", "&pProId=107");
        a.findViewById(R.id.clOrder_Nav_Kind_Tk).performClick();
        RecyclerView list = orders(a, 1);
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(empty, 0);
        // Binding that holder to an order must undo the empty styling: order content shown, empty
        // view gone, minimum height 0 and a white background.
        assertEquals(View.VISIBLE, empty.itemView.findViewById(R.id.clOrder_Item).getVisibility());
        assertEquals(View.GONE, empty.itemView.findViewById(R.id.clOrder_Empty).getVisibility());
        assertEquals(0, ((ConstraintLayout) empty.itemView).getMinHeight());
        assertEquals(Color.WHITE, ((ColorDrawable) empty.itemView.getBackground()).getColor());

        // the row of an order with time left, bound to one whose time is up (303), drops the time
        a.findViewById(R.id.clOrder_Nav_Kind_Mf).performClick();
        // The Mf kind lists two orders, and order 303 (row 1) has no time left.
        list = orders(a, 2);
        RecyclerView.ViewHolder r = row(list, 0);
        assertTrue(text(r, R.id.tvUC_Order_Rec_TimeLeft).startsWith("剩余:"));
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(r, 1);
        assertEquals("303", text(r, R.id.tvUC_Order_No));
        // Rebinding the row of an order with time left to order 303 clears the time text instead
        // of keeping the old value.
        assertEquals("", text(r, R.id.tvUC_Order_Rec_TimeLeft));
    }
}
