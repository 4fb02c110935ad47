package com.talvovio.tmk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.ShopServer;

/** Base of the app's tests: the stand-in shop server and helpers to drive screens; each test starts with the log-in redirect on. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {
    protected MyPublic app;

    @BeforeClass
    public static void startServer() throws Exception {
        ShopServer.start();
    }

    @Before
    public void resetServer() {
        ShopServer.reset();
        MyPublic.debugEnabled = false;
        app = (MyPublic) RuntimeEnvironment.getApplication();
    }

    /** Starts a screen as the app would, with the given intent's extras. */
    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : intent.setClass(app, cls)).setup().get();
    }

    protected <T extends Activity> T open(Class<T> cls) {
        return open(cls, null);
    }

    /** Runs the main looper (and its clock) until the condition holds, as worker threads answer. */
    protected void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            } catch (Exception e) {
                // not yet
            }
        }
        fail("condition not reached");
    }

    /** Drags inside a PullRefreshLayout: dy > 0 pulls down (refresh), dy < 0 pulls up (load more). */
    protected static void pull(View layout, float dy) {
        long t = SystemClock.uptimeMillis();
        float y = 200;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y + dy / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, y + dy, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, y + dy, 0));
    }

    /** The next screen the activity started, or null. */
    protected Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Logs in through the app's own request and saves the user as LoginActivity does. */
    protected void login(String name, String pwd) throws Exception {
        JSONObject o = new JSONObject(app.postRequest("getdata?action=LoginIn&", "pUserName=" + name + "&pUserPass=" + pwd));
        JSONObject u = o.getJSONObject("InfoObj");
        app.saveUser(u.getString("UserId"), u.getString("UserName"), u.getString("UserToken"));
    }
}
