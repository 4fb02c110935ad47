package com.talvovio.tmk.uc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ShopTest;
import com.talvovio.tmk.ui.MyActivity;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubserver.ShopServer;

/** Drives the user centre from the my page (我的) as a user would. */
abstract class UcTest extends ShopTest {
    /** The intent each opened screen was started with, to hand its result back. */
    final Map<Activity, Intent> startedBy = new HashMap<>();

    /** Logs in and opens the my page, filled from GetUserInfo. */
    MyActivity my(String name, String pwd) throws Exception {
        login(name, pwd);
        MyActivity my = open(MyActivity.class);
        waitUntil(() -> text(my, R.id.tvAccount).equals(name));
        return my;
    }

    /** Clicks the view and opens the screen it started, which must be of the given class. */
    <T extends Activity> T tap(Activity from, int id, Class<T> cls) {
        from.findViewById(id).performClick();
        return openNext(from, cls);
    }

    /** Waits for the screen the activity starts next and opens it; it must be of the given class. */
    <T extends Activity> T openNext(Activity from, Class<T> cls) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent started = next(from);
        assertEquals(cls.getName(), started.getComponent().getClassName());
        T screen = open(cls, new Intent(started));
        startedBy.put(screen, started);
        return screen;
    }

    /** Hands the finished child's result back to the screen that started it. */
    void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(startedBy.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Types into an input dialog (InputDialogActivity) and confirms it. */
    static void type(Activity dialog, String s) {
        ((TextView) dialog.findViewById(R.id.edtDlg_Input)).setText(s);
        dialog.findViewById(R.id.btnDlg_Ok).performClick();
    }

    /** Clicks the item with this text in a list dialog (SelectDlgActivity). */
    static void pick(Activity dialog, String item) {
        ViewGroup list = dialog.findViewById(R.id.rvDlg_List);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (row.getText().toString().equals(item)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** The number of rows a list's adapter holds. */
    static int rows(Activity a, int list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(list)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** A list's row, scrolled into view, or bound afresh by its adapter when the list is not laid out. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View row(Activity a, int list, int i) {
        RecyclerView rv = a.findViewById(list);
        rv.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
        if (h == null) {
            RecyclerView.Adapter adapter = rv.getAdapter();
            h = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
        }
        return h.itemView;
    }

    /** The text of a view in a list's row. */
    static String cell(Activity a, int list, int i, int id) {
        return ((TextView) row(a, list, i).findViewById(id)).getText().toString();
    }

    /** Lets delayed posts and workers' answers run for a few seconds, for a check that nothing more happens. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The user's row in the stand-in server's state. */
    static JSONObject user(String id) throws Exception {
        org.json.JSONArray users = new JSONObject(ShopServer.state()).getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("UserId").equals(id)) return users.getJSONObject(i);
        return null;
    }
}
