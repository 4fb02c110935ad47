/*
 * Lets the user verify a phone number by SMS code, in one of two modes chosen by the "isLogin"
 * extra. Tapping send posts the number to a mode-specific endpoint through RequestTask. On success
 * the returned Info is kept in checkId, and a Timer-driven CountdownTask locks the send button for
 * about a minute. Tapping bind then either hands the code and checkId back to the caller (login
 * mode) or posts them with the user token for a server check and returns the phone on success.
 * checkId, countdownSeconds, countdownTimer and sendButton are shared between the click handlers,
 * the async task's callback and the countdown.
 */
package com.talvovio.tmk.ui.uc;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 绑定手机活动
 */
public class BindPhoneActivity extends BaseActivity {
    private EditText newPhoneEdit;
    private EditText codeEdit;
    /**
     * Set only from the Info of a successful send response. bindPhone refuses to go on while it is
     * empty, so a code must be requested first.
     */
    private String checkId;

    private Button sendButton;
    private RequestTask requestTask = null;
    private CountdownTask countdownTask;//倒计时
    /**
     * Decremented once per second on the UI thread. It is reset to 60 before each send, so a new
     * countdown starts from the full length.
     */
    private int countdownSeconds = 60;//倒计时计数
    /**
     * A cancelled Timer cannot schedule tasks again, so sendPhoneCode replaces this instance
     * before each request.
     */
    private Timer countdownTimer = new Timer();
    private boolean isLogin = false;//是否是登录
    /***************************************** 以下为Activity的默认事件 *****************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);

        Bundle extras  = getIntent().getExtras();
        // A missing extras bundle or "isLogin" key throws here. The exception is swallowed and
        // isLogin stays false, which selects the settings mode.
        try{
            isLogin = extras.getString("isLogin").equals("1");
            if(isLogin){
                ((TextView)findViewById(R.id.btnUC_BindPhone_Hint)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.btnUC_BindPhone_Hint1)).setVisibility(View.VISIBLE);
            }
        }catch(Exception ex){

        }


        newPhoneEdit = (EditText) findViewById(R.id.edtUC_BindPhone_New);
        codeEdit = (EditText) findViewById(R.id.edtUC_BindPhone_Code);

        sendButton = (Button) findViewById(R.id.btnUC_BindPhone_Send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhoneCode(v);
            }
        });

        Button btnBind = (Button) findViewById(R.id.btnUC_BindPhone);
        btnBind.setText("绑定手机");
        btnBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindPhone(v);
            }
        });

        ConstraintLayout clBack = (ConstraintLayout) findViewById(R.id.clUC_BindPhone_Back);
        clBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView backText = (TextView) findViewById(R.id.tvUC_BindPhone_Back);
        if(isLogin){
            backText.setText("登录");
        }else{
            backText.setText("设置");
        }

    }

    /***************************************** 以下为客户自定义事件 *****************************************/

    /**
     * 发送请求：发手机验证码
     */
    public void sendPhoneCode(View view) {
        String newPhone = newPhoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPhone)) {
            newPhoneEdit.setError("请输入新的手机号码！");
        } else {
            // Counter and timer are reset before the request is sent, but the countdown itself
            // only starts once the server reports success.
            countdownSeconds = 60;
            countdownTimer = new Timer();
            String url,params;
            // Login mode sends only the phone to the getdata endpoint, while the settings mode
            // also needs the URL-encoded user token. The phone number is appended as typed.
            if(isLogin){
                url = "getdata?action=LoginOtherRandSend";
                params = "&pPhone=" + newPhone;
            }else{
                url = "getdatauser?action=UserBindPhoneSend";
                params = "&token=" + TextUtil.encodeUrl(app.getUserToken()) +
                        "&pUserPhone=" + newPhone;
            }
            requestTask = new RequestTask(url,params,
                    "提交请求中……",0);
            requestTask.execute((Void) null);
        }
    }

    /**
     * 绑定手机
     */
    protected void bindPhone(View view) {
        String newPhone = newPhoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPhone)) {
            newPhoneEdit.setError("请输入新的手机号码！");
        } else if (TextUtils.isEmpty(code)) {
            codeEdit.setError("请输入验证码！");
        } else if(TextUtils.isEmpty(checkId)){
            showToast("操作错误！！");
        }else{
            // In login mode nothing is checked here: the code and checkId go back to the caller
            // with result 1, and the caller is left to verify them.
            if(isLogin){
                Intent intent = getIntent();
                intent.putExtra("code", code);
                intent.putExtra("checkId", checkId);
                setResult(1, intent);
                finish();
            }else{
                String params = "&pCheckId=" + checkId +
                        "&pUserPhoneRand=" + code +
                        "&token=" + TextUtil.encodeUrl(app.getUserToken());
                requestTask = new RequestTask("getdatauser?action=UserBindPhoneCheck",params,
                        "提交修改中…",1);
                requestTask.execute((Void) null);
            }
        }
    }

    /**
     *     请求的异步任务
     *     mode : 0 获取手机验证码 ， 1 绑定手机
     *
     */
    public class RequestTask extends AsyncTask<Void, Void, String> {
        private final String url;
        private final String params;
        private final String loadingText;
        private final int mode;

        /**
         * mode 0 marks a code-send request and 1 a bind check, and onPostExecute branches on it.
         */
        RequestTask(String url, String params,
                    String text,int mode) {
            this.url = url;
            this.params = params;
            loadingText = text;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            showLoading(loadingText);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread, and the raw response string is handed to onPostExecute on
            // the UI thread.
            return app.postRequest(url, this.params);
        }

        @Override
        protected void onPostExecute(final String result) {
            requestTask = null;
            int code = 0;
            String info = "";
            // A response that fails to parse or lacks a field leaves code at 0, so it falls into
            // the failure branch below.
            try {
                JSONObject obj = new JSONObject(result);
                code = obj.getInt("Code");
                info = obj.getString("Info");
            } catch (Exception ex) {
            }
            hideLoading();
            if (code == 1) {
                if(mode == 0){
                    checkId = info;
                    //后台回传checkId
                    //开始倒计时
                    sendButton.setTextColor(Color.argb(255, 233, 230, 230));
                    sendButton.setEnabled(false);
                    // Stops any earlier countdown. Otherwise two tasks would decrement the shared
                    // counter, and the button would count down twice as fast.
                    if(countdownTask != null) {
                        countdownTask.cancel();
                    }
                    countdownTask = new CountdownTask();
                    // First tick after one second, then every second.
                    countdownTimer.schedule(countdownTask, 1000, 1000);
                }else {
                    //修改成功
                    Intent intent = getIntent();
                    intent.putExtra("phone", newPhoneEdit.getText().toString().trim());
                    setResult(1, intent);
                    finish();
                }
            } else {
                if (mode == 0){
                    showToast("发送手机验证码失败，请重试！");
                }else{
                    // For the bind check, the server's Info text is shown as the message.
                    showToast(info);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference as onPostExecute does, since onPostExecute is not called for a
            // cancelled task.
            requestTask = null;
        }
    }



    /**
     * 计时
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // A TimerTask runs on the Timer's own thread, so the counter and the button are
            // changed only inside this posted Runnable on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdownSeconds--;
                    sendButton.setText(countdownSeconds + "秒后重新获取");
                    // Starting from 60, the button shows 59 down to 0 over 60 ticks. The 61st tick
                    // takes the counter to -1, stops the timer and re-enables the button.
                    if (countdownSeconds < 0) {
                        countdownTimer.cancel();
                        countdownTimer.purge();
                        sendButton.setText("重新获取");
                        sendButton.setTextColor(Color.WHITE);
                        sendButton.setEnabled(true);
                    }
                }
            });
        }
    }

}
