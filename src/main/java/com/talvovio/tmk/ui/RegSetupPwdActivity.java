/*
 * Last registration step. It reads the checkId passed by the code screen, validates nickname and
 * password input, and posts the three URL-encoded values to the server through an AsyncTask. The
 * task shows a loading dialog before the request and runs the request off the main thread. On Code
 * 1 it opens LoginActivity and closes this screen; any other outcome is shown as a toast.
 */
package com.talvovio.tmk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;

import org.json.JSONObject;

public class RegSetupPwdActivity extends BaseActivity {

    private EditText confirmPwdInput;

    /**
     * Id carried over from RegCheckCodeActivity in the "checkId" extra and sent as pCheckId.
     */
    private String checkId;

    /**
     * Reference to the running task, set back to null when the task handles its reply or is
     * cancelled.
     */
    private RegisterTask registerTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reg_setup_pwd);

        checkId = getIntent().getExtras().getString("checkId");

        ((ImageView)findViewById(R.id.imgBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.confirmPwdInput = findViewById(R.id.edtInput_Pwd_Re);
        this.confirmPwdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // The IME done action on the confirm field submits the form.
                if (id == R.id.btnOK || id == EditorInfo.IME_ACTION_DONE) {

                    onSubmit(v);
                    return true;
                }
                return false;
            }
        });

        ((Button)findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(v);
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure. An empty nickname gets an inline error.
     * An empty password, or a confirmation that differs, gets a toast with focus moved to the
     * password field. All three values are trimmed first, so "abc " and "abc" count as the same
     * password.
     */
    protected void onSubmit(View v) {

        EditText nick = (EditText)findViewById(R.id.edtNick);
        EditText pwd = (EditText)findViewById(R.id.edtInput_Pwd);

        String strNick = nick.getText().toString().trim();
        String strPwd = pwd.getText().toString().trim();
        String strConfirm = this.confirmPwdInput.getText().toString().trim();

        if (strNick.equals("")) {
            nick.setError("请输入昵称！");
            nick.setFocusable(true);
            nick.requestFocus();
            nick.requestFocusFromTouch();
        } else if (strPwd.equals("")) {

            showToast("请输入密码！");

            pwd.setFocusable(true);
            pwd.requestFocus();
            pwd.requestFocusFromTouch();
        } else if (!strConfirm.equals(strPwd)) {

            showToast("两次输入的密码不一致！");

            pwd.setFocusable(true);
            pwd.requestFocus();
            pwd.requestFocusFromTouch();
        } else {

            // Each value is URL-encoded, so characters such as '&' or '=' in a nickname or
            // password cannot split the parameter string.
            String params = "&pCheckId=" + TextUtil.encodeUrl(checkId)
                + "&pUserNick=" + TextUtil.encodeUrl(strNick)
                + "&pUserPass=" + TextUtil.encodeUrl(strPwd);

            registerTask = new RegisterTask("getdata?action=RegUserName", params, this);
            registerTask.execute(new Void[0]);
        }
    }

    private class RegisterTask extends AsyncTask {

        private String url;
        private String params;
        private Context context;

        RegisterTask(String url, String params, Context context) {

            super();
            this.url = url;
            this.params = params;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            showLoading("正在注册中...");
        }

        @Override
        protected String doInBackground(Object[] params) {
            // The Object[] from execute is the Void[0] passed in onSubmit; the values actually
            // sent come from the constructor fields.
            return sendRequest((Void[]) params);
        }

        @Override
        protected void onPostExecute(final Object data) {

            handleResponse((String) data);
        }

        @Override
        protected void onCancelled() {

            registerTask = null;
        }

        /**
         * Any exception from postRequest yields an empty string, which then fails JSON parsing in
         * handleResponse.
         */
        protected String sendRequest(Void... urls) {

            String result = "";
            try {
                result = app.postRequest(url, params);
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Runs on the main thread. An empty or non-JSON reply leaves code at 0 and shows the parse
         * exception text; only Code 1 counts as success.
         */
        protected void handleResponse(final String response) {

            registerTask = null;
            hideLoading();

            int code = 0;
            String errMsg = "";
            try {

                JSONObject json = new JSONObject(response);
                code = json.getInt("Code");
                errMsg = json.getString("Info");

            } catch (Exception e) {
                errMsg = e.toString();
            }

            if (code == 1) {

                openActivity(LoginActivity.class);
                finish();
            } else {

                showToast(errMsg);
            }
        }
    }
}
