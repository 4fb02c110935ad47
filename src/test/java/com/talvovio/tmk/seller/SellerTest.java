package com.talvovio.tmk.seller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ShopTest;
import com.talvovio.tmk.ui.MyActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

/** Drives the seller screens from the my page (我的 → 商家中心) as a seller would. */
abstract class SellerTest extends ShopTest {
    /** The last intent a screen started, to hand the child's result back with. */
    Intent started;

    /** Logs in and opens the my page in the seller centre (商家中心). */
    MyActivity seller(String name, String pwd) throws Exception {
        login(name, pwd);
        MyActivity my = open(MyActivity.class);
        waitUntil(() -> app.user.userGrade != -1);
        my.findViewById(R.id.clMy_Vip_Level).performClick();
        assertEquals("推客中心 >>", text(my, R.id.tvPer_Vip_Go));
        return my;
    }

    /** Clicks the view and opens the screen it started (by the screen or through the app), of the given class. */
    <T extends Activity> T tap(Activity from, View v, Class<T> cls) {
        v.performClick();
        started = next(from);
        if (started == null) started = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return open(cls, new Intent(started));
    }

    <T extends Activity> T tap(Activity from, int id, Class<T> cls) {
        return tap(from, from.findViewById(id), cls);
    }

    /** Opens a list screen from the view and waits for its first rows. */
    <T extends Activity> T list(Activity from, int id, Class<T> cls, int list) {
        T a = tap(from, id, cls);
        waitUntil(() -> ((RecyclerView) a.findViewById(list)).getChildCount() > 0);
        return a;
    }

    /** Sends a seller action with the saved token, as set-up for a test. */
    String post(String action, String params) {
        return app.postRequest("getdataseller?action=" + action, "&token=" + app.getUserToken() + params);
    }

    /** Hands the finished child's result back to the screen that started it. */
    void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Clicks a row's button and confirms the dialog (DialogActivity) it asks with. */
    void confirm(Activity a, View button) {
        button.performClick();
        Intent ask = next(a);
        assertEquals("com.talvovio.tmk.custom.DialogActivity", ask.getComponent().getClassName());
        shadowOf(a).receiveResult(ask, 1, null);
    }

    /** Types into a field and pauses, as the link fields act only once typing has stopped for a second. */
    static void type(EditText field, String text) throws InterruptedException {
        field.setText(text);
        Thread.sleep(1100);
    }

    /** The list's row at a position, scrolled to, once the list shows it. */
    View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks a tab and waits for the list it reloads. */
    void tab(Activity a, int id, int list) {
        RecyclerView rv = a.findViewById(list);
        Object old = rv.getAdapter();
        a.findViewById(id).performClick();
        waitUntil(() -> rv.getAdapter() != old && rv.getChildCount() > 0);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A row of the stand-in server's state by its key, e.g. row("users", "UserId", "3"). */
    static JSONObject row(String table, String key, String value) throws Exception {
        JSONArray rows = new JSONObject(ShopServer.state()).getJSONArray(table);
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString(key).equals(value)) return rows.getJSONObject(i);
        return null;
    }
}
