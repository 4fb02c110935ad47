/*
 * Runs a two-step phone-code check: the send button posts a send request, and a success reply's
 * Info is kept as checkId while the button is disabled under a once-a-second countdown. The submit
 * button then posts checkId, the typed code and the URL-encoded token. Both requests go through
 * one AsyncTask subclass whose mode picks how onPostExecute reads the reply, and codeTask,
 * checkId, countdown and timer are shared between these paths. A successful submit opens a dialog
 * for result with request code 100, and onActivityResult passes the dialog's result code back to
 * the caller as the "setup" extra before closing.
 */
package com.talvovio.tmk.ui.uc;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.custom.DialogActivity;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DelQuePhoneCodeActivity extends BaseActivity {

    /**
     * Holds the request in flight; onPostExecute and onCancelled set it back to null.
     */
    private CodeRequestTask codeTask = null;//手机获取验证码

    private Button sendButton;//发送验证码按钮
    /**
     * Reset to 60 by each send and decremented on each tick; the button is re-enabled once it
     * drops below zero.
     */
    private int countdown = 60;//获取验证码倒计时
    private CountdownTask countdownTask;
    private Timer timer = new Timer();
    /**
     * Empty until a send succeeds, and verifyCode refuses to submit while it is empty.
     */
    private String checkId;//判断手机验证码是否正确的ID

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 100, the success dialog opened in onPostExecute, is handled; its result
        // code is returned as a string extra on the same intent, always with result code 1.
        if (requestCode == 100) {
            Intent i = getIntent();
            i.putExtra("setup", String.valueOf(resultCode));
            setResult(1, i);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_del_que_phone_code);

        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // The phone number comes from the starting intent's "phone" extra and is only displayed,
        // never sent.
        String phone = extras.getString("phone");

        // 关闭页面
        ImageView img = (ImageView) findViewById(R.id.imgUc_EditPwd_Back);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity(view);
            }
        });
        TextView tvClose = (TextView) findViewById(R.id.tvSetup_Back);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity(view);
            }
        });
        //手机号码
        TextView tvPhone = (TextView) findViewById(R.id.tvUC_DelQue_Phone);
        tvPhone.setText(phone);
        //获取验证码按钮
        sendButton = (Button) findViewById(R.id.btnUC_DelQue_Send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPhoneCode(view);
            }
        });
        //解除安全问题提交按钮
        Button btnOk = (Button) findViewById(R.id.btnUC_Del_Que);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyCode(view);
            }
        });
    }

    protected void closeActivity(View v) {
        finish();
    }

    protected void verifyCode(View v) {
        EditText edtCode = (EditText) findViewById(R.id.tvUC_DelQue_Code);
        String phoneCode = edtCode.getText().toString().trim();
        if (TextUtils.isEmpty(phoneCode)) {
            edtCode.setError("请输入手机验证码！");
            return;
        }
        // A code typed before any successful send has no checkId to pair with, so nothing is
        // posted.
        if (TextUtils.isEmpty(checkId)) {
            showToast("操作错误！！");
            return;
        }
        // The action ends with "&" so the params string can follow it directly; only the token is
        // URL-encoded, and an encoding failure stops with a toast before any request.
        String action = "getdatauser?action=UserCheckQuePhone&";
        String params = "pCheckId=" + checkId +
                "&pUserPhoneRand=" + phoneCode;
        try {
            params += "&token=" + URLEncoder.encode(app.getUserToken(), "utf-8");
        } catch (Exception e) {
            showToast("发送失败！！");
            return;
        }
        // Mode 1 makes onPostExecute treat the reply as the submit result.
        codeTask = new CodeRequestTask(action, params, "解除安全问题已提交…", 1);
        codeTask.execute((Void) null);
    }

    public void sendPhoneCode(View v) {
        countdown = 60;
        // A Timer stopped by cancel() cannot schedule again, so each send gets a fresh one for the
        // countdown.
        timer = new Timer();
        String action = "getdatauser?action=UserCheckQuePhoneSend";
        String params = "";
        try {
            // The send request carries only the token, prefixed with "&" to follow the action's
            // query.
            params = "&token=" + URLEncoder.encode(app.getUserToken(), "utf-8");
        } catch (Exception e) {
            showToast("发送失败！！");
            return;
        }
        codeTask = new CodeRequestTask(action, params, "获取中……", 0);
        codeTask.execute((Void) null);
    }

    /*-------------------------------验证码请求------------------------------------*/
    public class CodeRequestTask extends AsyncTask<Void, Void, String> {

        private final String url;
        private final String params;
        private final String loadingText;
        private final int mode;//0表示获取手机验证码，1表示提交验证码并解绑。

        CodeRequestTask(String u, String ps, String text, int m) {
            url = u;
            params = ps;
            loadingText = text;
            mode = m;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread; this.params is the task's field, not the varargs parameter
            // of the same name.
            return app.postRequest(url, this.params);
        }

        @Override
        protected void onPreExecute() {
            showLoading(loadingText);
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            codeTask = null;
            // If the reply is not JSON or lacks Code, code stays 0 and the failure branch runs.
            int code = 0;
            String info = "";
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                code = jsonObject.getInt("Code");
                info = jsonObject.getString("Info");
            } catch (Exception e) {
            }
            hideLoading();
            if (code == 1) {
                if (mode == 0) {
                    // On a send success the server's Info is the id that a later submit must
                    // carry.
                    checkId = info;
                    sendButton.setTextColor(Color.argb(255, 233, 230, 230));
                    sendButton.setEnabled(false);
                    // Any earlier countdown is cancelled first so two tasks never decrement the
                    // same counter.
                    if (countdownTask != null) {
                        countdownTask.cancel();
                    }
                    countdownTask = new CountdownTask();
                    // First tick after 1 second, then every second.
                    timer.schedule(countdownTask, 1000, 1000);
                } else {
                    Intent intent = new Intent(DelQuePhoneCodeActivity.this, DialogActivity.class);
                    intent.putExtra("msg", "温馨提示");
                    intent.putExtra("hint", "解除成功，请立即重新设置");
                    intent.putExtra("ok", "设置");
                    startActivityForResult(intent, 100);
                }
            } else {
                if (mode == 0) {
                    showToast("发送手机验证码失败，请重试！");
                } else {
                    // A failed submit shows the server's Info text, while a failed send shows a
                    // fixed message.
                    showToast(info);
                }
            }
        }

        @Override
        protected void onCancelled() {
            codeTask = null;
        }

    }

    /*-------------------------------------验证码倒计时--------------------------------------*/
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, so the button changes are posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdown--;
                    sendButton.setText(countdown + "秒后重新获取");
                    // Starting from 60, ticks show 59 down to 0; the 61st tick makes it -1, stops
                    // the timer and replaces the text, so the button returns about 61 seconds
                    // after the send.
                    if (countdown < 0) {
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
}
