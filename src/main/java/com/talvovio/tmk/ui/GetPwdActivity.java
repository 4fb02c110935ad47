/*
 * Runs the first step of password recovery: the user enters a phone number or email, asks for a
 * verification code, then submits that code. Both requests go through the shared RequestTask,
 * whose mode value (0 to send, 1 to verify) decides how the server reply is handled. A successful
 * send stores the server's Info string in checkId and starts a once-per-second countdown that
 * keeps the send button disabled. Verification reuses that checkId, and on success opens
 * GetPwdNewActivity. A result code of 1 from that screen closes this one too.
 */
package com.talvovio.tmk.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.CEditText;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 找回登录密码。
 */
public class GetPwdActivity extends BaseActivity {

    /**
     * Holds the request in flight; onPostExecute and onCancelled set it back to null.
     */
    private RequestTask requestTask = null;

    /**
     * Seconds left before the send button is re-enabled; reset to 60 on each send.
     */
    private int remainingSeconds = 60;
    /**
     * Drives CountdownTask; a Timer cannot run tasks again once cancelled, so sendCode makes a new
     * one before every request.
     */
    private Timer timer = new Timer();
    /**
     * Info string the server returned for a successful send; it is passed to the verify request
     * and then on to GetPwdActivity's next screen.
     */
    private String checkId;

    /**
     * 手机号/邮箱
     */
    private CEditText accountInput;
    /**
     * 验证码
     */
    private CEditText codeInput;
    /**
     * 发送验证码按钮
     */
    private Button sendButton;
    /**
     * 下一步按钮。
     */
    private Button nextButton;

    /**
     * Current countdown; it is cancelled before a new one is scheduled, so an earlier countdown
     * stops ticking.
     */
    private CountdownTask countdownTask;

    /**
     * 点击发送按钮。
     */
    private void sendCode() {
        // Only blank input is rejected; the trimmed value is URL-encoded into pUserName.
        String value = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            showToast("请输入您的手机号码/邮箱！");
        } else {
            //请求发送验证码。
            remainingSeconds = 60;
            timer = new Timer();
            String url = "getdata?action=GetForgetCheck1";
            String params = "&pUserName=" + TextUtil.encodeUrl(value);
            requestTask = new RequestTask(url, params, "正在发送中……", 0);
            requestTask.execute((Void) null);
        }
    }

    /**
     * 验证请求执行方法。
     */
    public class RequestTask extends AsyncTask<Void, Void, String> {
        private final String url;
        private final String params;
        private final String loadingMessage;
        private final int mode;

        RequestTask(String url, String params, String loadingMessage, int mode) {
            this.url = url;
            this.params = params;
            this.loadingMessage = loadingMessage;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            showLoading(loadingMessage);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Starts empty, so a failed or throwing request still reaches onPostExecute, where
            // JSON parsing fails and code stays 0.
            String res = "";
            try {
                res = app.postRequest(url, this.params);
            } catch (Exception ex) {
            }
            return res;
        }

        @Override
        protected void onPostExecute(final String res) {
            requestTask = null;
            // code defaults to 0, so an empty reply, bad JSON or a missing Code field all fall
            // into the failure branch.
            int code = 0;
            String info = "";
            try {
                JSONObject json = new JSONObject(res);
                code = json.getInt("Code");
                info = json.getString("Info");
            } catch (Exception ex) {
            }
            hideLoading();
            if (code == 1) {
                //请求成功。
                if (this.mode == 0) {
                    showToast("验证码已发送");
                    checkId=info;
                    // Greys out and disables the button until the countdown re-enables it.
                    sendButton.setTextColor(Color.argb(255, 233, 230, 230));
                    sendButton.setEnabled(false);
                    if (countdownTask != null) {
                        countdownTask.cancel();
                    }
                    countdownTask = new CountdownTask();
                    // First tick comes one second from now, then one every second.
                    timer.schedule(countdownTask, 1000, 1000);
                } else {
                    Intent intent = new Intent(GetPwdActivity.this, GetPwdNewActivity.class);
                    intent.putExtra("checkId", checkId);
                    // Request code 1 is matched in onActivityResult so this screen can close once
                    // the password is set.
                    startActivityForResult(intent, 1);
                }
            } else {
                if (this.mode == 0) {
                    showToast("发送验证码失败，请重试！");
                } else {
                    // In verify mode the server's Info text is shown; if the reply could not be
                    // parsed it is empty.
                    showToast(info);
                }
            }
        }

        @Override
        protected void onCancelled() {
            requestTask = null;
        }
    }

    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // The timer thread may not touch views, so the update is posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    remainingSeconds--;
                    sendButton.setText(remainingSeconds + "秒后重新获取");
                    // Example: starting at 60, the first tick shows 59; after the tick that shows
                    // 0, the next one reaches -1, stops the timer and restores the button, about
                    // 61 seconds after the send.
                    if (remainingSeconds < 0) {
                        timer.cancel();
                        timer.purge();
                        sendButton.setText("重新获取");
                        sendButton.setTextColor(Color.WHITE);
                        sendButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * 点击下一步按钮。
     */
    private void verifyCode() {
        String code = codeInput.getText().toString().trim();
        // On empty input, focus is forced back to the code field so the user can type straight
        // away.
        if (code.equals("")) {
            showToast("请输入验证码！");
            codeInput.setFocusable(true);
            codeInput.setFocusableInTouchMode(true);
            codeInput.requestFocus();
            codeInput.requestFocusFromTouch();
        } else {
            //请求验证验证码。
            String url = "getdata?action=GetForgetCheck2";
            // checkId comes from the last successful send request.
            String params = "&pCheckId=" + TextUtil.encodeUrl(checkId) + "&pRand=" + code;
            requestTask = new RequestTask(url, params, "正在验证中……", 1);
            requestTask.execute((Void) null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // GetPwdNewActivity returns 1 after the password is set, so the whole recovery flow
            // closes.
            if (resultCode == 1) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_pwd);

        ConstraintLayout clGetPwdBack = findViewById(R.id.clGetPwd_Back);
        clGetPwdBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        accountInput = findViewById(R.id.edtGetPwd_Account);
        codeInput = findViewById(R.id.edtGetPwd_Code);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean result = false;
                // The Next IME action, or an action id equal to the next button's id, submits the
                // code.
                if (id == R.id.btnGetPwd_Next || id == EditorInfo.IME_ACTION_NEXT) {
                    verifyCode();
                    result = true;
                }
                return result;
            }
        });

        sendButton = findViewById(R.id.btnGetPwd_Send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendCode();
            }
        });
        nextButton = findViewById(R.id.btnGetPwd_Next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                verifyCode();
            }
        });
    }
}
