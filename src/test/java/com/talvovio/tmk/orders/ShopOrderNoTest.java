/*
 * Drives the buyer's screen for entering the shop order number of a cash-back order against the
 * stub shop server, from an order row to the input screen and back. One test checks that a blank
 * number is refused without a message and that a valid one is posted, stored in the server state
 * and handed back as the tbOrder extra the next time the row's button opens the screen. The other
 * checks that the post is sent from a thread other than the main one and that the progress dialog
 * is closed afterwards.
 */
package com.talvovio.tmk.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.talvovio.tmk.R;
import com.talvovio.tmk.RequestWatch;
import com.talvovio.tmk.ui.order.OrderActivity;
import com.talvovio.tmk.ui.order.TBOrderInputActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.ShopServer;

/** Issue 6 job 3: the shop's order number of a cash-back order (TBOrderInputActivity). */
public class ShopOrderNoTest extends BuyerTest {
    @Test
    public void theNumberIsSavedAndShownAgainAndABlankOneRefused() throws Exception {
        login("13800000001", "buyer123");
        buyer("OrderFlAdd", "&pProId=105");
        app.orderKind = "1";
        OrderActivity a = open(OrderActivity.class);
        RecyclerView list = orders(a, 1);
        // The row button starts the input screen for a result, so its intent is read from the
        // shadow's queue of activities started for a result.
        click(row(list, 0), R.id.btnUC_Order_Rec_InputNo);
        Intent in = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(TBOrderInputActivity.class.getName(), in.getComponent().getClassName());
        TBOrderInputActivity t = open(TBOrderInputActivity.class, new Intent(in));
        EditText no = t.findViewById(R.id.edtOrder_Input_TbNo);

        // Two spaces count as blank: even after five seconds of main-looper time there is no toast
        // and the screen stays open.
        no.setText("  ");
        t.findViewById(R.id.btnOrder_Input_Save).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(t.isFinishing());

        no.setText("2406019999");
        t.findViewById(R.id.btnOrder_Input_Save).performClick();
        waitUntil(t::isFinishing);
        assertEquals("淘宝交易订单号提交成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(t).getResultCode());
        assertTrue(ShopServer.state().contains("\"WorkContent\":\"2406019999\""));

        // Result code 1 is delivered back to the list, and the second tap on the same row then
        // passes the saved number on as tbOrder.
        shadowOf(a).receiveResult(in, 1, shadowOf(t).getResultIntent());
        click(row(list, 0), R.id.btnUC_Order_Rec_InputNo);
        assertEquals("2406019999", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("tbOrder"));
    }

    @Test
    public void theNumberIsSentOffTheMainThread() throws Exception {
        login("13800000001", "buyer123");
        buyer("OrderFlAdd", "&pProId=105");
        TBOrderInputActivity t = open(TBOrderInputActivity.class,
                new Intent().putExtra("orderId", order("105").getString("OrderID")).putExtra("tbOrder", ""));
        ((EditText) t.findViewById(R.id.edtOrder_Input_TbNo)).setText("2406018888");
        // The watch records each thread that sends an OrderFlPost request while it is open, so
        // exactly one sender is expected and it must not be the main thread.
        try (RequestWatch post = new RequestWatch("OrderFlPost", false)) {
            t.findViewById(R.id.btnOrder_Input_Save).performClick();
            waitUntil(t::isFinishing);
            assertEquals(1, post.senders.size());
            assertTrue(post.senders.get(0) != Looper.getMainLooper().getThread());
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("淘宝交易订单号提交成功！", ShadowToast.getTextOfLatestToast());
    }
}
