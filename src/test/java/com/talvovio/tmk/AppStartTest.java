/*
 * Robolectric tests of how the app starts. The launcher screen must hand over to MainActivity and
 * finish, and the home screen must fill its banner pager and both lists from the server, showing
 * at least one known product title. Two more tests build a second MyPublic on a given base
 * context, as a process restart would. One checks that the saved user and report come back even
 * when broadcasting throws. The other checks that an uncaught exception still reaches the handler
 * installed before the app.
 */
package com.talvovio.tmk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvovio.tmk.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Starts the app at its launcher and prints what the home screen shows (README: "Start the app"). */
public class AppStartTest extends ShopTest {
    @Test
    public void launcherOpensTheHomeScreenFilledFromTheServer() throws Exception {
        // The first screen is resolved from the package's launcher entry, so the test follows the
        // manifest rather than naming a class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(cls, launch).setup().get();
        // The launcher screen starts the next one only later, so the main looper is run until a
        // started intent appears.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent toMain = next(splash);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = open(MainActivity.class, toMain);
        ViewPager banner = main.findViewById(R.id.vp);
        RecyclerView reward = main.findViewById(R.id.rvJxj);
        RecyclerView feed = main.findViewById(R.id.rvLove);
        // The feed adapter counts one item besides the products, hence the check for more than 1
        // and the minus 1 printed below.
        waitUntil(() -> banner.getAdapter().getCount() > 0 && reward.getAdapter().getItemCount() > 0
                && feed.getAdapter().getItemCount() > 1);
        List<String> texts = new ArrayList<>();
        collect(main.getWindow().getDecorView(), texts);
        System.out.println("Home screen: " + banner.getAdapter().getCount() + " banners, "
                + reward.getAdapter().getItemCount() + " rewards, " + (feed.getAdapter().getItemCount() - 1) + " products");
        System.out.println(String.join(" | ", texts));
        // The server's own data file supplies the titles. At least one of them must appear among
        // the visible texts.
        JSONArray products = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/shop-data.json")), "UTF-8")).getJSONArray("products");
        boolean shown = false;
        // The |= keeps shown true once any product's Title matches.
        for (int i = 0; i < products.length(); i++) shown |= texts.contains(products.getJSONObject(i).getString("Title"));
        assertTrue(texts.toString(), shown);
    }

    /** A second MyPublic on the given context, as the app is made again when its process restarts. */
    private MyPublic restart(Context base) throws Exception {
        MyPublic again = new MyPublic();
        // attachBaseContext is protected on ContextWrapper, so reflection gives the new MyPublic
        // its base context before onCreate, in the order the system uses.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(again, base);
        again.onCreate();
        return again;
    }

    @Test
    public void aRestartRestoresTheSavedUserAndReportThoughAnSdkFailsToStart() throws Exception {
        app.saveUser("1", "13800000001", "tok-1");
        app.saveReport("103", "p1.png|p2.png", "p1-s.png|p2-s.png");
        // The default handler is saved first because onCreate may replace it. The finally block
        // puts it back so later tests are unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        MyPublic again;
        try {
            // Every sendBroadcast with a permission throws here, making a start-up step fail. The
            // restored user and report must still be readable afterwards.
            again = restart(new ContextWrapper(app.getBaseContext()) {
                @Override public void sendBroadcast(Intent intent, String permission) { throw new SecurityException("no broadcasts"); }
            });
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("13800000001", again.getUserName());
        assertEquals("p1.png|p2.png", again.getImgLists());
        assertEquals("p1-s.png|p2-s.png", again.getImgListsThumb());
    }

    @Test
    public void aCrashIsHandedOnToTheHandlerThatWasThereBefore() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        // The recording handler is installed before the restart, so the new app finds it as the
        // handler to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        try {
            restart(app.getBaseContext());
            // The exception is left uncaught on purpose. join() makes sure the handlers have run
            // before the assertion reads seen.
            Thread worker = new Thread(() -> { throw new IllegalStateException("worker failed"); });
            worker.start();
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("worker failed", seen.get(0).getMessage());
    }

    /**
     * Depth-first walk that skips an invisible view together with its whole subtree. Any TextView
     * subclass with non-empty text, such as a button or an edit field, is added in layout order.
     */
    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
