/*
 * Second step of phone registration. On open it asks the server to send a code to the number
 * passed in the "phone" extra, and keeps the id from the reply in checkId. After each send, the
 * send link is disabled and a Timer-driven CountdownTask updates its label once a second until it
 * re-enables it. Verifying posts that id with the typed code and, on success, opens the password
 * step with the id in a "checkId" extra. Leaving goes through a confirmation dialog, whose result,
 * handled in onActivityResult, can finish the activity.
 */
package com.talvovio.tmk.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.custom.DialogActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RegCheckCodeActivity extends BaseActivity {

    /**
     * Number from the previous screen. It is shown in phoneText, and onVerifyClick reads it back
     * from there and validates it.
     */
    private String phone;

    private TextView sendCodeText;

    private TextView phoneText;

    /**
     * Set only when a send reply has Code 1 and null until then, so onVerifyClick refuses to
     * verify before a successful send.
     */
    private String checkId;

    /**
     * Seconds left before the send link is re-enabled. Each sendCode resets it to 60, and
     * CountdownTask decrements it on the UI thread.
     */
    private int countdown = 60;

    /**
     * sendCode replaces this on every send, because CountdownTask cancels it when the countdown
     * ends and a cancelled Timer cannot schedule again.
     */
    private Timer timer = new Timer();

    /**
     * Last scheduled tick task, kept so that a new send can cancel the previous countdown before
     * starting its own.
     */
    private CountdownTask countdownTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reg_check_code);

        phone = getIntent().getExtras().getString("phone");

        ((ImageView)findViewById(R.id.imgBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(v);
            }
        });

        ((EditText)findViewById(R.id.edtCheck_Code)).setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // The IME next action starts verification, so the keyboard can submit without
                // touching the button.
                if (id == R.id.btnNext_Code || id == EditorInfo.IME_ACTION_NEXT) {

                    onVerifyClick(v);
                    return true;
                }
                return false;
            }
        });

        this.sendCodeText = (TextView) findViewById(R.id.txtSendCode);
        this.sendCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClick(v);
            }
        });

        this.phoneText = (TextView) findViewById(R.id.txtCheck_Code_Phone);
        this.phoneText.setText(this.phone);

        ((Button)findViewById(R.id.btnNext_Code)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVerifyClick(v);
            }
        });

        // The first send happens without the loading dialog; later sends from the link pass true.
        sendCode(this.phone, false);
    }

    /**
     * Builds a BACK key-down event stamped with the current uptime and hands it to onKeyDown, so
     * the back arrow and the hardware key lead to the same confirmation dialog.
     */
    protected void goBack(View v) {

        long now = SystemClock.uptimeMillis();
        onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(
                now, now,
                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
    }

    /**
     * Resets the countdown, waits one second, then posts the send request with the number in the
     * query string. Once the reply is handled, whatever its content, the link is greyed out and a
     * fresh countdown is scheduled: first tick after 1000 ms, then every 1000 ms.
     */
    public void sendCode(final String phone, final boolean showDialog) {

        // 重置计数
        this.countdown = 60;
        timer = new Timer();

        final String url = "getdata?action=RegPhoneSend&pPhone=" + phone;

        if (showDialog) {

            showLoading("正在发送中...");
        }

        try {

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The request runs on a worker thread; its reply is handled back on this
                    // handler's (the main) thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String response = app.postRequest(url, "");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String retVal = response;
                                    if(showDialog) hideLoading();

                                    // If the reply is not JSON with Code and Info, code stays 0
                                    // and checkId keeps its previous value.
                                    int code = 0;
                                    String info = retVal;
                                    try
                                    {
                                        JSONObject json = new JSONObject(retVal);
                                        code = json.getInt("Code");
                                        info = json.getString("Info");
                                    }
                                    catch (Exception e) {
                                    }

                                    if (code == 1) {

                                        checkId = info;
                                    }

                                    // This runs even when the send failed, so the user always
                                    // waits out the countdown before asking again.
                                    sendCodeText.setTextColor(Color.argb(255, 164, 162, 162));
                                    sendCodeText.setEnabled(false);

                                    if (countdownTask != null)
                                        countdownTask.cancel();

                                    countdownTask = new CountdownTask();
                                    timer.schedule(countdownTask, 1000, 1000); // 延时1000ms后执行，1000ms执行一次
                                }
                            });
                        }
                    }).start();
                }
            }, 1000);
        }
        catch (Exception e) {

            if(showDialog) hideLoading();
        }
    }

    protected void onSendClick(View v) {

        sendCode(phone, true);
    }

    /**
     * Checks in order: shown number non-empty, number accepted by the base class isPhoneNumber, a
     * checkId from a successful send, and a non-empty code. Only the first failing check is
     * reported. When all pass, it waits one second, posts checkId and the code, and on Code 1
     * opens RegSetupPwdActivity with the same checkId.
     */
    protected void onVerifyClick(View v) {

        final EditText code = (EditText)findViewById(R.id.edtCheck_Code);
        final String phone = this.phoneText.getText().toString().trim();
        final String code_text = code.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {

            showToast("操作错误！");
        } else if (! isPhoneNumber(phone)) {

            showToast("操作错误！！");
        } else if (TextUtils.isEmpty(checkId)) {

            showToast("操作错误！！");
        } else if (code_text.equals("")) {

            showToast("请输入手机验证码！");

            code.setFocusable(true);
            code.requestFocus();
            code.requestFocusFromTouch();
        } else {

            showLoading("正在验证中...");

            try {

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        final String body = "pCheckId=" + checkId + "&pCode=" + code_text;

                        // The request runs on a worker thread; its reply is handled back on this
                        // handler's (the main) thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final String response = app.postRequest("getdata?action=RegPhoneCheck&", body);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String retVal = response;
                                        hideLoading();

                                        // A reply that fails to parse leaves resultCode at 0, and
                                        // the exception text becomes the toast message.
                                        int resultCode = 0;
                                        try
                                        {
                                            JSONObject json = new JSONObject(retVal);
                                            resultCode = json.getInt("Code");
                                            retVal = json.getString("Info");
                                        }
                                        catch (Exception e) {
                                            retVal = e.toString();
                                        }

                                        if (resultCode == 1) {

                                            Bundle bundle = new Bundle();
                                            bundle.putString("checkId", checkId);
                                            openActivity(RegSetupPwdActivity.class, bundle);
                                        }
                                        else {

                                            showToast(retVal);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }, 1000);
            }
            catch (Exception e) {

                hideLoading();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 处理返回确认对话框的结果
        if (requestCode == app.getDialogRequestCode()) {
            // Only result code 1 from the dialog finishes this activity; any other result leaves
            // the user on this screen.
            switch (resultCode) {
                case 1:
                    finish();
                    break;
            }
        }
    }

    /**
     * BACK never reaches super.onKeyDown here. It only starts the dialog, whose result decides
     * whether to finish. Other keys fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean flag = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("msg", "确定要返回吗?");
                intent.putExtra("hint", "");
                startActivityForResult(intent, app.getDialogRequestCode());
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Runs on the Timer thread, so each tick moves its work to the UI thread before touching
     * countdown or the view. Starting from 60, tick 60 shows 0, and tick 61 takes countdown to -1,
     * stops the Timer and restores the link, about 61 seconds after the send.
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    countdown--;

                    sendCodeText.setText(countdown + "秒后重新获取");
                    if (countdown < 0)
                    {
                        timer.cancel();
                        timer.purge();

                        sendCodeText.setText("重新获取");
                        sendCodeText.setTextColor(Color.BLACK);
                        sendCodeText.setEnabled(true);
                    }
                }});
        }
    }
}
