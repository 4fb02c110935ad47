/*
 * Covers the promotion requirements of an order on two screens. ExtendDoActivity marks each
 * requirement done, posts it to the server, and starts a pay countdown once all are done.
 * ExtendReqActivity lists the requirements and shares through a chosen channel. Shares are read
 * back from the Tencent.shared list, which is cleared after every test. The server order is read
 * through order(...), where RequirementStatus holds one 0 or 1 per requirement, separated by |.
 */
package com.talvovio.tmk.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ui.ShareSelectActivity;
import com.talvovio.tmk.ui.order.ExtendDoActivity;
import com.talvovio.tmk.ui.order.ExtendReqActivity;
import com.talvovio.tmk.ui.order.OrderActivity;
import com.talvovio.tmk.weibo.WbShareActivity;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Issue 6 job 4: the promotion requirements of an order (ExtendDoActivity, ExtendReqActivity). */
public class PromotionTest extends BuyerTest {
    /**
     * Recorded shares are dropped so that get(0) in the next test sees only that test's share.
     */
    @After
    public void forgetShares() {
        Tencent.shared.clear();
    }

    /**
     * Returns the done-state text of requirement row i.
     */
    private static String done(RecyclerView rows, int i) {
        return text(row(rows, i), R.id.tvOrder_ExtendDo_Status);
    }

    @Test
    public void eachRequirementDoneIsPostedAndShownDoneThenThePayCountdownRuns() throws Exception {
        login("13800000001", "buyer123");
        buyer("OrderTkAdd", "&pProId=101");
        // order(...) returns the server JSON of the buyer's order for product 101, from which its
        // OrderID is read.
        String id = order("101").getString("OrderID");
        buyer("OrderTkRequirementStatusPost", "&pOrderId=" + id + "&pRequirementIndex=2"); // the WeChat share, done before
        OrderActivity a = open(OrderActivity.class);
        // The requirements button opens ExtendDoActivity and passes shop item 600001 as proId.
        click(row(orders(a, 1), 0), R.id.btnUC_Order_Rec_Tgyq);
        Intent toDo = started(a);
        assertEquals(ExtendDoActivity.class.getName(), toDo.getComponent().getClassName());
        assertEquals("600001", toDo.getStringExtra("proId"));

        app.shareKind = 1; // a channel another screen left behind
        // setup() runs the screen through create, start and resume, while shareKind still holds a
        // leftover value.
        ActivityController<ExtendDoActivity> c = Robolectric.buildActivity(ExtendDoActivity.class, toDo).setup();
        ExtendDoActivity d = c.get();
        RecyclerView rows = d.findViewById(R.id.rvOrder_ExtendDo_List);
        // The idle and the pause give any stray share result time to be handled. The status stays
        // 0|0|1|0 with no toast, so the leftover channel marked nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        assertEquals("0|0|1|0", order("101").getString("RequirementStatus"));
        assertEquals(0, ShadowToast.shownToastCount());
        // Only row 2 is done, from the post made before the screen opened.
        assertEquals("未完成", done(rows, 0));
        assertEquals("已完成", done(rows, 2));

        // The share in row 1 is recorded with the product title and then shown as done.
        click(row(rows, 1), R.id.clOrder_ExtendDo_Kind);
        waitUntil(() -> done(rows, 1).equals("已完成"));
        assertEquals("夏季碎花连衣裙", Tencent.shared.get(0).getString("title"));

        // Row 3 starts WbShareActivity for a result. Handing back a message extra with code 1
        // marks the row done.
        click(row(rows, 3), R.id.clOrder_ExtendDo_Kind);
        ShadowActivity.IntentForResult wb = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(WbShareActivity.class.getName(), wb.intent.getComponent().getClassName());
        shadowOf(d).receiveResult(wb.intent, 1, new Intent().putExtra("msg", "微博分享成功"));
        waitUntil(() -> done(rows, 3).equals("已完成"));

        // Row 0 opens the item page. The test sleeps past one second and then pauses and resumes
        // the screen, which stands in for coming back from that page.
        click(row(rows, 0), R.id.clOrder_ExtendDo_Kind);
        Intent see = next(d);
        assertEquals("https://item.taobao.com/item.htm?id=600001", see.getDataString());
        Thread.sleep(1100);
        c.pause().resume();
        TextView time = d.findViewById(R.id.tvOrder_ExtendDo_Time);
        // With all four rows done, the pay countdown text is shown.
        waitUntil(() -> done(rows, 0).equals("已完成") && time.getVisibility() == View.VISIBLE && time.getText().toString().endsWith("后自动发薪"));
        // The server then has 1|1|1|1, and the order status has moved to 1.
        assertEquals("1|1|1|1", order("101").getString("RequirementStatus"));
        assertEquals(1, order("101").getInt("Status"));
    }

    @Test
    public void requirementsAreListedAndSharedThroughTheChosenChannel() throws Exception {
        login("13800000001", "buyer123");
        OrderActivity a = open(OrderActivity.class);
        a.findViewById(R.id.tvOrder_Nav_Status2).performClick();
        // The first row of status tab 2 is an order whose requirements button opens
        // ExtendReqActivity.
        click(row(orders(a, 1), 0), R.id.btnUC_Order_Rec_Tgyq);
        Intent toReq = started(a);
        assertEquals(ExtendReqActivity.class.getName(), toReq.getComponent().getClassName());
        ExtendReqActivity r = open(ExtendReqActivity.class, toReq);
        assertEquals("收藏宝贝并截图", ((TextView) r.findViewById(R.id.tvOrder_ExtendReq_Req1)).getText().toString());
        // This order has two requirements, so the third label is not shown.
        assertEquals(View.VISIBLE, r.findViewById(R.id.tvOrder_ExtendReq_Req2).getVisibility());
        assertTrue(r.findViewById(R.id.tvOrder_ExtendReq_Req3).getVisibility() != View.VISIBLE);

        r.findViewById(R.id.tvOrder_ExtendReq_Share).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(ShareSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker hands back "1" for both skind and kind, and the share that follows carries
        // cflag 1.
        shadowOf(r).receiveResult(pick.intent, 1, new Intent().putExtra("skind", "1").putExtra("kind", "1"));
        Bundle share = Tencent.shared.get(0);
        assertEquals("圆领纯棉T恤", share.getString("title"));
        assertEquals(1, share.getInt("cflag"));
        // The success toast is posted, so the main looper must be idled before it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("QQ分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenEndsThePayCountdown() throws Exception {
        login("13800000001", "buyer123");
        buyer("OrderTkAdd", "&pProId=101");
        JSONObject o = order("101");
        // Requirements 0, 2 and 3 are posted as done on the server.
        for (String n : new String[]{"0", "2", "3"})
            buyer("OrderTkRequirementStatusPost", "&pOrderId=" + o.getString("OrderID") + "&pRequirementIndex=" + n);
        // The intent is built by hand. The requirement labels and their statuses are |-separated
        // lists, and "1|0|1|1" leaves only index 1 open.
        Intent toDo = new Intent(app, ExtendDoActivity.class).putExtra("orderId", o.getString("OrderID")).putExtra("status", "0")
                .putExtra("tgyq", "去看看宝贝|分享到QQ|分享到微信|分享到新浪微博").putExtra("tgyqs", "1|0|1|1");
        ActivityController<ExtendDoActivity> c = Robolectric.buildActivity(ExtendDoActivity.class, toDo).setup();
        RecyclerView rows = c.get().findViewById(R.id.rvOrder_ExtendDo_List);
        click(row(rows, 1), R.id.clOrder_ExtendDo_Kind); // the QQ share, the last one left
        TextView time = c.get().findViewById(R.id.tvOrder_ExtendDo_Time);
        // Completing that last requirement starts the countdown.
        waitUntil(() -> time.getText().toString().endsWith("后自动发薪"));
        // Destroying the screen must leave exactly one fewer CountdownTask thread.
        long running = threadsIn("ExtendDoActivity$CountdownTask");
        c.pause().stop().destroy(); // as the system back key does
        waitUntil(() -> threadsIn("ExtendDoActivity$CountdownTask") == running - 1);
    }
}
