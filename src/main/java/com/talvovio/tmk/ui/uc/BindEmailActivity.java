/*
 * Changes the user's bound email in two steps. sendEmailCode asks the server to mail a code to the
 * new address. A successful reply supplies checkId and starts a countdown that keeps the send
 * button disabled. onConfirmClick then sends checkId with the typed code, and on success returns
 * the new address to the caller in the result intent with result 1. Both requests go through
 * SendCodeTask, where type 0 means send and type 1 means confirm. The countdown runs on a
 * java.util.Timer and updates the button on the UI thread.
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

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BindEmailActivity extends BaseActivity {

    private EditText emailEdit, codeEdit;
    private Button sendCodeButton;
    private SendCodeTask sendTask = null;
    /**
     * Set from Info on a successful send. Confirming is refused while it is empty, so a code must
     * be requested first.
     */
    private String checkId;
    /**
     * Seconds left before the send button is enabled again.
     */
    private int countdown = 60;
    private CountDownTask countDownTask;
    /**
     * Replaced with a new Timer on every send, because a Timer that has been cancelled throws on
     * any later schedule call.
     */
    private Timer timer = new Timer();

    protected void onBackClick(View view) {finish();}

    protected void onConfirmClick(View view) {

        String newEmail = emailEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();

        String append;
        // The checks run in order: new email, then code, then checkId. Only the first one missing
        // is reported.
        if (TextUtils.isEmpty(newEmail)) {
            emailEdit.setError("请输入新的邮箱！");
            return;
        }
        else {if (TextUtils.isEmpty(code)) {
            codeEdit.setError("请输入验证码！");
            return;
        }
        else {if (TextUtils.isEmpty(this.checkId)) {
            showToast("操作错误！！");
            return;
        }}}

        // The confirm request does not send the email address again. The server is given only
        // checkId and the code.
        append = "&pCheckId=" + this.checkId + "&pUserEmailRand=" + code;

        try {
            append += ("&token=" + URLEncoder.encode(app.getUserToken(), "utf-8"));
        }
        catch (Exception ex){showToast("操作错误！！!"); return;}

        sendTask = new SendCodeTask("getdatauser?action=UserBindEmailCheck", append, "提交修改中…", 1);
        sendTask.execute((Void)null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email);

        ImageView imageView = (ImageView)findViewById(R.id.imgUC_BindEmail_Back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {onBackClick(v);}
        });
        TextView tv = (TextView)findViewById(R.id.tvUC_BindEmail_Back);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {onBackClick(v);}
        });

        emailEdit = (EditText)findViewById(R.id.edtUC_BindEmail_New);
        codeEdit = (EditText)findViewById(R.id.edtUC_BindEmail_Code);
        sendCodeButton = (Button)findViewById(R.id.btnUC_BindEmail_Send);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {sendEmailCode(v);}
        });

        Button button = (Button)findViewById(R.id.btnUC_BindEmail);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {onConfirmClick(v);}
        });
    }

    public void sendEmailCode(View view) {

        // The reset happens before the email check, so an empty address still replaces the Timer.
        // The button is re-enabled only after the old countdown has cancelled its own Timer.
        countdown = 60;
        timer=new Timer();

        String newEmail = emailEdit.getText().toString().trim();
        String append;

        if (TextUtils.isEmpty(newEmail)) {
            emailEdit.setError("请输入新的邮箱！");
            return;
        }

        try {
            append = "&token=" + URLEncoder.encode(app.getUserToken(), "utf-8");
            append += "&pUserEmail=" + URLEncoder.encode(newEmail, "utf-8");
        }
        catch (Exception ex){showToast("发送失败！！");return;}

        sendTask = new SendCodeTask("getdatauser?action=UserBindEmailSend", append, "提交请求中……", 0);
        sendTask.execute((Void)null);
    }

    /**
     * Runs on the timer's thread, so the button is changed through runOnUiThread.
     */
    class CountDownTask extends TimerTask {

        @Override
        public void run() {

            BindEmailActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The first tick, one second after scheduling, shows 59. The 60th tick shows
                    // 0, and the 61st takes the count to -1 and ends the countdown, so the button
                    // returns after about 61 seconds.
                    countdown--;
                    sendCodeButton.setText(countdown + "秒后重新获取");
                    if (countdown < 0){

                        // cancel stops the Timer for good, and purge drops its cancelled tasks.
                        // That is why sendEmailCode builds a new Timer.
                        timer.cancel();
                        timer.purge();

                        sendCodeButton.setText("重新获取");
                        sendCodeButton.setTextColor(Color.WHITE);
                        sendCodeButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * type 0 is the code send, and type 1 is the final confirmation. Unlike the top-up screen, a
     * missing message still calls showLoading.
     */
    public class SendCodeTask extends AsyncTask<Void, Void, String> {

        private final String url;
        private final String params;
        private final String message;
        private final int type;

        SendCodeTask(String url, String params, String message, int type) {
            this.url = url;
            this.params = params;
            this.message = message;
            this.type = type;
        }

        @Override
        protected String doInBackground(Void... param) {
            return requestData(param);
        }

        protected String requestData(Void... param) {

            return app.postRequest(this.url, this.params);
        }

        @Override
        protected void onPreExecute(){showLoading(this.message);}

        @Override
        protected void onPostExecute(final String result) {

            handleResult(result);
        }

        protected void handleResult(final String result) {

            // Only cleared here. Neither click handler checks sendTask before starting a new task.
            sendTask = null;
            String Info = "";
            int Code = 0;

            try {
                JSONObject jsonObject = new JSONObject(result);
                Code = jsonObject.getInt("Code");
                Info = jsonObject.getString("Info");
            }
            catch (Exception ee){}

            hideLoading();
            if (Code == 1){
                if (this.type == 0){

                    checkId = Info;
                    // Greys the button and disables it until the countdown ends.
                    sendCodeButton.setTextColor(Color.argb(255, 233, 230, 230));
                    sendCodeButton.setEnabled(false);

                    // Any earlier countdown task is cancelled before a new one is scheduled. The
                    // new task first runs after one second and then every second.
                    if (countDownTask != null) countDownTask.cancel();
                    countDownTask = new CountDownTask();
                    timer.schedule(countDownTask, 1000, 1000);
                }
                else {

                    Intent intent = getIntent();
                    // The returned address is read from the field at reply time, trimmed, under
                    // the extra "email".
                    intent.putExtra("email", emailEdit.getText().toString().trim());

                    setResult(1, intent);
                    finish();
                }
            }
            else {

                // A failed send shows a fixed retry message. A failed confirmation shows the
                // server's Info, which is empty when the reply could not be parsed.
                if (this.type == 0) showToast("发送邮箱验证码失败，请重试！");
                else showToast(Info);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the reference is cleared here instead.
            sendTask = null;
        }
    }
}
