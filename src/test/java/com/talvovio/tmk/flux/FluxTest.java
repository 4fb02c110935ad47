/*
 * Robolectric tests of a seller's traffic tasks. They cover the task list with its phone and PC
 * source tabs and status filter, pausing, continuing and repeating tasks, setting a repeat
 * schedule, publishing a new task, paging, and the no-network and expired-session cases. Each test
 * logs in through openList and walks the app's own path to the list. Buttons that need
 * confirmation open DialogActivity for a result, so confirm and closeWithOk answer those dialogs
 * and hand each screen's result back with receiveResult. Outcomes are checked against toasts, row
 * texts built by rows and row, and the stub server's JSON state read through referrer and points.
 */
package com.talvovio.tmk.flux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.RequestWatch;
import com.talvovio.tmk.ShopTest;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.MyActivity;
import com.talvovio.tmk.ui.flux.FluxListActivity;
import com.talvovio.tmk.ui.flux.FluxSetupActivity;
import com.talvovio.tmk.ui.flux.IssueFluxActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Traffic tasks (issue 8): My → 商家中心 → 流量, seller 13900000001. */
public class FluxTest extends ShopTest {

    /** Logs the seller in and opens the task list the way the app does. */
    private FluxListActivity openList() throws Exception {
        login("13900000001", "seller123");
        MyActivity my = open(MyActivity.class);
        // Waits for the seller's profile: the VIP section is used only once app.user.userGrade is
        // no longer -1.
        waitUntil(() -> app.user.userGrade != -1);
        // The traffic entry lies in the VIP level section, which is opened first; the entry must
        // be visible for this seller.
        my.findViewById(R.id.clMy_Vip_Level).performClick();
        View flux = my.findViewById(R.id.clMy_ItemList_Flux);
        assertEquals(View.VISIBLE, flux.getVisibility());
        flux.performClick();
        // The list is started from the application context, so its intent is read from the
        // application's shadow. The queue is then cleared, leaving no entry for later next or
        // started calls.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(FluxListActivity.class.getName(), i.getComponent().getClassName());
        shadowOf(app).clearNextStartedActivities();
        FluxListActivity list = open(FluxListActivity.class, i);
        // Rows load from the server after the screen opens, so the caller gets the list only once
        // the first rows are bound.
        waitUntil(() -> rows(list).size() > 0);
        return list;
    }

    /** Each row as the list binds it: "no state visible-buttons" (Robolectric lays out only the first rows). */
    private static List<String> rows(FluxListActivity list) {
        List<String> out = new ArrayList<>();
        RecyclerView rv = list.findViewById(R.id.rvFlux_List);
        // The adapter is checked on each pass: before the first load it is null and the result is
        // an empty list.
        for (int n = 0; rv.getAdapter() != null && n < rv.getAdapter().getItemCount(); n++) {
            View r = row(list, n);
            // A list with no tasks binds a single placeholder row, which is read as "empty".
            if (r.findViewById(R.id.clFlux_List_Empty).getVisibility() == View.VISIBLE) { out.add("empty"); continue; }
            StringBuilder b = new StringBuilder(text(r, R.id.tvFlux_List_No) + " " + text(r, R.id.tvFlux_List_Status));
            // Only visible buttons are added, in the fixed order Stop, Continue, Setup, Add. For
            // example, running task 201 reads "201 进行中 暂停 设置": number, status, then the Stop and
            // Setup labels.
            for (int id : new int[]{R.id.btnFlux_List_Stop, R.id.btnFlux_List_Continue, R.id.btnFlux_List_Setup, R.id.btnFlux_List_Add})
                if (r.findViewById(id).getVisibility() == View.VISIBLE) b.append(" ").append(text(r, id));
            out.add(b.toString());
        }
        return out;
    }

    /** Row n of the list, bound by the list's adapter as the RecyclerView binds it. */
    @SuppressWarnings("unchecked")
    private static View row(FluxListActivity list, int n) {
        RecyclerView rv = list.findViewById(R.id.rvFlux_List);
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
        // A new holder is created and bound on each call, outside the RecyclerView, so rows past
        // the laid-out ones can be read. Clicks on its views still reach the adapter's listeners,
        // and the tests press buttons this way.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(n));
        a.bindViewHolder(h, n);
        return h.itemView;
    }

    /** Clicks a view that opens a screen for a result; returns that screen's intent after checking its class. */
    private static Intent started(Activity from, View button, Class<?> cls) {
        button.performClick();
        // getNextStartedActivityForResult takes the entry off the queue. If the click started
        // nothing, it returns null and this line throws NullPointerException.
        Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Clicks a view that asks for confirmation, checks the question and answers OK. */
    private static void confirm(Activity from, View button, String msg) {
        Intent dialog = started(from, button, DialogActivity.class);
        assertEquals(msg, dialog.getStringExtra("msg"));
        // Result code 1 is the dialog's OK answer; no data intent is needed.
        shadowOf(from).receiveResult(dialog, 1, null);
    }

    /** Waits for the OK-only dialog a screen opens with the server's message, presses OK and hands the screen's result to the list. */
    private void closeWithOk(Activity screen, String msg, FluxListActivity list, Intent screenIntent) {
        // The OK-only dialog opens after the server answers, so the test peeks at the queue,
        // without taking the entry off, until the dialog appears.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent dialog = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(msg, dialog.getStringExtra("msg"));
        assertEquals("1", dialog.getStringExtra("okOnly"));
        shadowOf(screen).receiveResult(dialog, 1, null);
        // After OK the screen finishes. Its result is passed to the list under the intent that
        // started it, as Android would deliver it.
        assertTrue(screen.isFinishing());
        shadowOf(list).receiveResult(screenIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static JSONObject referrer(String id) throws Exception {
        // The stub server's whole state is parsed anew on each call, so the value read is the
        // current one; the result is null when no task has this id.
        JSONArray all = new JSONObject(stubserver.ShopServer.state()).getJSONArray("referrers");
        for (int n = 0; n < all.length(); n++) if (all.getJSONObject(n).getString("ReferrerId").equals(id)) return all.getJSONObject(n);
        return null;
    }

    private static double points() throws Exception {
        JSONArray users = new JSONObject(stubserver.ShopServer.state()).getJSONArray("users");
        for (int n = 0; n < users.length(); n++)
            if (users.getJSONObject(n).getString("UserName").equals("13900000001")) return users.getJSONObject(n).getDouble("UserInterval");
        return -1;
    }

    /** Drags the list's pull layout by dy (down > 0 refreshes, up < 0 loads more). */
    private static void pull(FluxListActivity list, float dy) {
        View prl = list.findViewById(R.id.prlFlux_List);
        long t = SystemClock.uptimeMillis();
        // The drag starts at x 100, halfway down the layout, and moves by dy within 100 ms: down
        // at 0 ms, move at 50 ms, up at 100 ms. So pull(list, 300) drags 300 pixels downward.
        float y = prl.getHeight() / 2f;
        prl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        prl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y + dy, 0));
        prl.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y + dy, 0));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTasksBySourceAndStatus() throws Exception {
        FluxListActivity list = openList();
        // The phone tab shows first and lists task 203 above 201.
        assertEquals("[203 已完成 再次引流, 201 进行中 暂停 设置]", rows(list).toString());
        list.findViewById(R.id.clFlux_List_Pc).performClick();
        waitUntil(() -> rows(list).toString().equals("[202 暂停中 继续 设置]"));
        // Status3 on the PC tab matches no task, so the placeholder row shows.
        list.findViewById(R.id.tvFlux_List_Status3).performClick();
        waitUntil(() -> rows(list).toString().equals("[empty]"));
        list.findViewById(R.id.clFlux_List_Phone).performClick();
        // Back on the phone tab the Status3 filter stays set, so only the finished task 203 is
        // left of the two.
        waitUntil(() -> rows(list).toString().equals("[203 已完成 再次引流]"));
    }

    @Test
    public void pauseAndContinueAfterConfirming() throws Exception {
        FluxListActivity list = openList();
        // Row 1 is the running task 201; its Stop button asks for confirmation before pausing.
        confirm(list, row(list, 1).findViewById(R.id.btnFlux_List_Stop), "确定要暂停引流吗？");
        waitUntil(() -> rows(list).get(1).equals("201 暂停中 继续 设置"));
        assertEquals("已暂停引流！", toast());
        // On the server, ReferrerState 1 means paused and 0 (checked below) means running.
        assertEquals(1, referrer("201").getInt("ReferrerState"));

        confirm(list, row(list, 1).findViewById(R.id.btnFlux_List_Continue), "确定要继续引流吗？");
        waitUntil(() -> rows(list).get(1).equals("201 进行中 暂停 设置"));
        assertEquals("继续引流成功！", toast());
        assertEquals(0, referrer("201").getInt("ReferrerState"));
    }

    @Test
    public void repeatAFinishedTaskWithItsOwnLink() throws Exception {
        FluxListActivity list = openList();
        confirm(list, row(list, 0).findViewById(R.id.btnFlux_List_Add), "确定要再次引流吗？");
        // A repeat adds a new task rather than reopening 203: there are now three rows, with the
        // new one on top.
        waitUntil(() -> rows(list).size() == 3);
        assertEquals("发布成功，消耗5积分", toast());
        assertEquals("203 已完成 再次引流", rows(list).get(1));
        // The new task's number is read from the first word of its row text.
        String id = rows(list).get(0).split(" ")[0];
        assertEquals(id + " 进行中 暂停 设置", rows(list).get(0));
        JSONObject task = referrer(id);
        // the link keeps its "&id=" part and the task stays on the phone side
        assertEquals("https://item.taobao.com/item.htm?spm=a1z10.1&id=600002", task.getString("ReferrerUrl"));
        assertEquals("纯棉T恤", task.getString("ReferrerKeyWord"));
        assertEquals(1, task.getInt("ReferrerFrom"));
        // The points drop by the 5 the toast reports, to 495.
        assertEquals(495, points(), 0);
    }

    @Test
    public void setUpCountAndIntervalThenTheListReloads() throws Exception {
        FluxListActivity list = openList();
        // Setup is opened for task 201 from row 1.
        Intent si = started(list, row(list, 1).findViewById(R.id.btnFlux_List_Setup), FluxSetupActivity.class);
        FluxSetupActivity setup = open(FluxSetupActivity.class, si);
        Spinner times = setup.findViewById(R.id.spIssue_Flux_Times), hours = setup.findViewById(R.id.spIssue_Flux_JgTime);
        assertEquals("1次", times.getSelectedItem());
        assertEquals("立即", hours.getSelectedItem());
        assertEquals("夏季碎花连衣裙", ((TextView) setup.findViewById(R.id.tvIssue_Flux_ProTitle)).getText().toString());

        // nothing is sent while a spinner is on its prompt
        times.setSelection(0);
        // Spinner selection callbacks are posted to the main looper, so the looper runs briefly
        // before the button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        setup.findViewById(R.id.btnFlux_Setup).performClick();
        // No confirmation dialog was started.
        assertNull(shadowOf(setup).getNextStartedActivityForResult());

        // Position 3 is "3次" in the count spinner and "4小时" in the interval spinner. This matches
        // the stored 3 and "4" below and the message "每4小时重复3次".
        times.setSelection(3);
        hours.setSelection(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        confirm(setup, setup.findViewById(R.id.btnFlux_Setup), "确定设置吗？");
        closeWithOk(setup, "设置成功：每4小时重复3次", list, si);
        assertEquals(3, referrer("201").getInt("ReferrerRePush"));
        assertEquals("4", referrer("201").getString("ReferrerRePushHour"));

        // the list reloads, and the stored count is the one selected when the screen opens again
        RecyclerView.Adapter<?> before = ((RecyclerView) list.findViewById(R.id.rvFlux_List)).getAdapter();
        // A reload installs a new adapter, so the test waits until the adapter differs from the
        // one shown before.
        waitUntil(() -> ((RecyclerView) list.findViewById(R.id.rvFlux_List)).getAdapter() != before);
        FluxSetupActivity again = open(FluxSetupActivity.class, started(list, row(list, 1).findViewById(R.id.btnFlux_List_Setup), FluxSetupActivity.class));
        assertEquals("3次", ((Spinner) again.findViewById(R.id.spIssue_Flux_Times)).getSelectedItem());
        assertEquals("4小时", ((Spinner) again.findViewById(R.id.spIssue_Flux_JgTime)).getSelectedItem());
    }

    @Test
    public void publishATaskForPcAndTheListShowsIt() throws Exception {
        FluxListActivity list = openList();
        Intent ii = started(list, list.findViewById(R.id.tvFlux_List_Add), IssueFluxActivity.class);
        IssueFluxActivity issue = open(IssueFluxActivity.class, ii);
        View publish = issue.findViewById(R.id.btnIssue_Flux);
        EditText link = issue.findViewById(R.id.edtIssue_Flux_ProUrl), title = issue.findViewById(R.id.tvIssue_Flux_ProTitle);
        EditText keyword = issue.findViewById(R.id.edtIssue_Flux_Keyword), views = issue.findViewById(R.id.edtIssue_Flux_Views);
        ImageView pic = issue.findViewById(R.id.imgIssue_Flux_ProPic);

        // Each empty required field stops the publish with a toast, in this order: link, keyword,
        // count.
        publish.performClick();
        assertEquals("请输入您的宝贝链接！", toast());
        link.setText("https://item.taobao.com/item.htm?spm=a1z10.3&id=600003");
        Thread.sleep(1100); // the look-up waits for the link to be left alone a second, in real time
        // The title and picture come from the look-up of the link; the picture is a BitmapDrawable
        // once it has loaded.
        waitUntil(() -> title.getText().toString().equals("商务修身衬衫") && pic.getDrawable() instanceof BitmapDrawable);
        publish.performClick();
        assertEquals("请输入关键词！", toast());
        keyword.setText("修身衬衫");
        publish.performClick();
        assertEquals("请输入数量！", toast());
        views.setText("30");
        // The PC source is chosen; below it is stored as ReferrerFrom 0, while the phone side is
        // 1.
        issue.findViewById(R.id.clIssue_Flux_Pc).performClick();
        confirm(issue, publish, "确定发布吗？");
        // Publishing costs 3 points here, leaving the 497 checked at the end.
        closeWithOk(issue, "发布成功，消耗3积分", list, ii);

        // the list turns to the PC tab, where the new task shows above the paused one
        waitUntil(() -> rows(list).size() == 2 && rows(list).get(1).startsWith("202 "));
        String id = rows(list).get(0).split(" ")[0];
        assertEquals(id + " 进行中 暂停 设置", rows(list).get(0));
        JSONObject task = referrer(id);
        assertEquals(0, task.getInt("ReferrerFrom"));
        assertEquals("https://item.taobao.com/item.htm?spm=a1z10.3&id=600003", task.getString("ReferrerUrl"));
        assertEquals("https://p.picservice.example/img/s600003-1.png", task.getString("ReferrerPicUrl"));
        assertEquals(30, task.getInt("ReferrerViews"));
        assertEquals(497, points(), 0);
    }

    @Test
    public void refreshLoadMoreAndRetryWithoutNetwork() throws Exception {
        login("13900000001", "seller123");
        // 29 phone tasks are added straight through the server API, making 31 together with 201
        // and 203.
        for (int n = 0; n < 29; n++)
            app.postRequest("getdataseller?action=AddReferrer", "&token=" + app.getUserToken()
                    + "&mProUrl=https%3A%2F%2Fitem.taobao.com%2Fitem.htm%3Fid%3D600005&mKeyWord=k" + n + "&mViews=1&mPicUrl=&mFrom=1");
        FluxListActivity list = openList();
        // Page one holds 30 of the 31 tasks; 201 comes only with the next page, as checked below.
        assertEquals(30, rows(list).size());
        RecyclerView rv = list.findViewById(R.id.rvFlux_List);
        rv.scrollToPosition(29);
        // Loading more needs the list at its bottom, so it is scrolled there and the test waits
        // until it cannot scroll further down.
        waitUntil(() -> !rv.canScrollVertically(1));
        pull(list, -300);
        waitUntil(() -> rows(list).size() == 31);
        assertEquals("201 进行中 暂停 设置", rows(list).get(30));

        // without a network the screen says so; a pull down once it is back reloads page one
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo on = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Tapping the Status3 filter starts a load that fails at once and shows the toast checked
        // next.
        list.findViewById(R.id.tvFlux_List_Status3).performClick();
        assertEquals("网络连接失败，请检查网络！", toast());
        shadowOf(cm).setActiveNetworkInfo(on);
        rv.scrollToPosition(0);
        waitUntil(() -> !rv.canScrollVertically(-1));
        pull(list, 300);
        // The Status3 filter chosen while offline stays set, so page one reloads with the finished
        // task alone.
        waitUntil(() -> rows(list).toString().equals("[203 已完成 再次引流]"));
    }

    @Test
    public void anExpiredSessionOpensLogInAndTheListLoadsAfter() throws Exception {
        FluxListActivity first = openList();
        stubserver.ShopServer.reset(); // forgets the session
        first.findViewById(R.id.clFlux_List_Pc).performClick();
        // The server no longer knows the token, so the list's request ends in a login screen
        // started for a result.
        waitUntil(() -> shadowOf(first).peekNextStartedActivityForResult() != null);
        Intent li = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), li.getComponent().getClassName());
        login("13900000001", "seller123");
        // After logging in again, a login result of code 1 makes the list load the PC tab it had
        // asked for.
        shadowOf(first).receiveResult(li, 1, new Intent());
        waitUntil(() -> rows(first).toString().equals("[202 暂停中 继续 设置]"));
    }

    @Test
    public void aPullWithoutNetworkEndsOnTheRetryViewAndTheNextPullReloads() throws Exception {
        FluxListActivity list = openList();
        RecyclerView rv = list.findViewById(R.id.rvFlux_List);
        RecyclerView.Adapter<?> before = rv.getAdapter();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo on = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        pull(list, 300);
        // 1100 ms of looper time lets the refresh run to its end before the outcome is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("网络连接失败，请检查网络！", toast());
        // State view 3 of the pull layout is the retry view, which stays showing after the failed
        // pull.
        assertEquals(View.VISIBLE, ((PullRefreshLayout) list.findViewById(R.id.prlFlux_List)).getStateView(3).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(on);
        pull(list, 300);
        // The next pull reloads: a new adapter appears and the list is visible again.
        waitUntil(() -> rv.getAdapter() != before && rv.getVisibility() == View.VISIBLE);
    }

    @Test
    public void shownRowsActWhileAReloadIsPendingAndOnlyTheLastTabsAnswerShows() throws Exception {
        FluxListActivity list = openList();
        RecyclerView rv = list.findViewById(R.id.rvFlux_List);
        RecyclerView.Adapter<?> before = rv.getAdapter();
        // This Stop button belongs to a row bound before the reload below.
        View stop = row(list, 1).findViewById(R.id.btnFlux_List_Stop);
        pull(list, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the reload is asked for
        Intent dialog = started(list, stop, DialogActivity.class);
        waitUntil(() -> rv.getAdapter() != before);
        // The dialog is answered only after the reload has replaced the adapter, yet the pause
        // still reaches task 201.
        shadowOf(list).receiveResult(dialog, 1, null);
        waitUntil(() -> rows(list).get(1).equals("201 暂停中 继续 设置"));

        RecyclerView.Adapter<?> shown = rv.getAdapter();
        // The watch notes the threads that send GetReferrer requests. The release and join below
        // decide when the PC request's answer lands, here after the phone tab's answer.
        try (RequestWatch pc = new RequestWatch("GetReferrer", true)) {
            list.findViewById(R.id.clFlux_List_Pc).performClick(); // its answer comes last
            pc.awaitSenders(1);
            list.findViewById(R.id.clFlux_List_Phone).performClick();
            waitUntil(() -> rv.getAdapter() != shown);
            pc.release();
            pc.senders.get(0).join();
            // Running the main looper delivers whatever the PC answer posted; the rows must still
            // be the phone tab's.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[203 已完成 再次引流, 201 暂停中 继续 设置]", rows(list).toString());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theEmptyRowBoundAgainShowsATask() throws Exception {
        FluxListActivity list = openList();
        RecyclerView rv = list.findViewById(R.id.rvFlux_List);
        list.findViewById(R.id.clFlux_List_Pc).performClick();
        waitUntil(() -> rows(list).size() == 1);
        list.findViewById(R.id.tvFlux_List_Status3).performClick();
        // A real holder from the RecyclerView, bound as the placeholder, is kept so it can be
        // bound again.
        waitUntil(() -> rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.clFlux_List_Empty).getVisibility() == View.VISIBLE);
        RecyclerView.ViewHolder empty = rv.findViewHolderForAdapterPosition(0);
        list.findViewById(R.id.clFlux_List_Phone).performClick();
        waitUntil(() -> rows(list).toString().equals("[203 已完成 再次引流]"));
        ((RecyclerView.Adapter) rv.getAdapter()).bindViewHolder(empty, 0);
        assertEquals("203", text(empty.itemView, R.id.tvFlux_List_No));
        assertEquals(View.VISIBLE, empty.itemView.findViewById(R.id.clFlux_List_Item).getVisibility());
        assertEquals(View.GONE, empty.itemView.findViewById(R.id.clFlux_List_Empty).getVisibility());
        assertEquals(0, ((ConstraintLayout) empty.itemView).getMinHeight());
        assertEquals(Color.WHITE, ((ColorDrawable) empty.itemView.getBackground()).getColor());
    }
}
