package com.talvovio.tmk.orders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ShopTest;
import com.talvovio.tmk.ui.order.OrderActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

import stubserver.ShopServer;

/** Helpers of the cart and order tests: a buyer's orders taken through the server, rows of a screen's list. */
abstract class BuyerTest extends ShopTest {
    /** Sends a buyer action as the product screen does (AddCart, OrderTkAdd, OrderFlAdd ...). */
    String buyer(String action, String params) {
        return app.postRequest("getdatauser?action=" + action, "&token=" + app.getUserToken() + params);
    }

    /** The latest order on a product, as the server holds it. */
    static JSONObject order(String proId) throws Exception {
        JSONArray all = new JSONObject(ShopServer.state()).getJSONArray("orders");
        for (int i = all.length() - 1; ; i--) if (all.getJSONObject(i).getString("ProID").equals(proId)) return all.getJSONObject(i);
    }

    /** The bound row at position i of a list, laid out tall enough to hold every row. */
    static RecyclerView.ViewHolder row(RecyclerView list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(i);
    }

    static String text(RecyclerView.ViewHolder h, int id) {
        return ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    static void click(RecyclerView.ViewHolder h, int id) {
        h.itemView.findViewById(id).performClick();
    }

    /** The order list with n real rows (n 0: the empty row) once it has loaded. */
    RecyclerView orders(OrderActivity a, int n) {
        RecyclerView list = a.findViewById(R.id.rvOrder_List);
        waitUntil(() -> list.getAdapter() != null && (n == 0 ? list.getAdapter().getItemCount() == 1
                && row(list, 0).itemView.findViewById(R.id.clOrder_Empty).getVisibility() == View.VISIBLE
                : list.getAdapter().getItemCount() == n && row(list, 0).itemView.findViewById(R.id.clOrder_Empty).getVisibility() != View.VISIBLE));
        return list;
    }

    /** How many threads are in a run() of the named class (e.g. "OrderActivity$RefreshTask") now. */
    static long threadsIn(String cls) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("." + cls))).count();
    }

    /** The screen started next (by a worker's answer too), waited for. */
    Intent started(Activity a) {
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return next(a);
    }
}
