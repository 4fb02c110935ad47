/*
 * Shows a splash screen that opens MainActivity after a countdown, or at once when the skip text
 * is tapped. onCreate posts a countdown message to SplashHandler. The handler sends itself a new
 * message each second with the remaining time lowered by 1000, and opens the main screen once that
 * time reaches zero. The navigated flag is shared by the handler, the skip action and the back
 * key, and stops a queued message from navigating again.
 */
package com.talvovio.tmk.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;

import java.lang.ref.WeakReference;

/**
 * 欢迎界面
 */
public class SplashActivity extends BaseActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    private final int msgCountdown = 1;
    private boolean navigated = false;
        private SplashHandler handler;

    private class SplashHandler extends Handler {
        public final WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final SplashActivity activity = activityRef.get();
            switch (msg.what) {
                case msgCountdown:
                    // Trace: 3000 arrives at 1 s, then 2000, 1000 and 0 arrive at 2, 3 and 4 s;
                    // only 0 navigates, so the main screen opens about 4 s after onCreate.
                    int delayMillis = (int) msg.obj;
                    if (!navigated) {
                        Message m = Message.obtain();
                        m.what = msgCountdown;
                        m.obj = delayMillis - 1000;
                        if (delayMillis > 0) {
                            sendMessageDelayed(m, 1000);
                        } else {
                            navigated = true;
                            openActivity(MainActivity.class);
                            activity.finish();
                        }
                    }
                    break;
            }
        }
    }

    protected void skipToMain(View view) {
        // Set first so that a countdown message still queued does nothing.
        navigated = true;
        openActivity(MainActivity.class);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextView txtSkip = (TextView) findViewById(R.id.txtImm_Exp);
        txtSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipToMain(view);
            }
        });
        handler = new SplashHandler(this);
        //倒计时结束后进入主页面
        Message message = handler.obtainMessage();
        message.what = msgCountdown;
        message.obj = 3000;
        handler.sendMessageDelayed(message, 1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // Marks navigation as done, so a countdown message still queued does not open the main
            // screen after the user leaves.
            navigated = true;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
