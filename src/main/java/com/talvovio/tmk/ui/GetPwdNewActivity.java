/*
 * Runs the last step of password recovery: it takes the checkId passed in by GetPwdActivity,
 * checks that the two password fields match, and posts the new password together with that id.
 * SubmitTask sends the request off the UI thread and, when Code is 1, opens DialogActivity with a
 * success message. When that dialog returns, this screen sets result 1 and finishes, which tells
 * GetPwdActivity to finish as well. Any other reply is shown as a toast.
 */
package com.talvovio.tmk.ui;

import android.content.Context;
import android.content.Intent;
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
import com.talvovio.tmk.custom.DialogActivity;

import org.json.JSONObject;

public class GetPwdNewActivity extends BaseActivity {

    /**
     * Set while a submit runs; cleared when it ends or is cancelled.
     */
    private SubmitTask submitTask;
    /**
     * Token from the verification step, read from the launching intent in onCreate.
     */
    private String checkId;

    private CEditText repeatPwdInput;

    /**
     * 设置密码。
     */
    protected void submit(View view) {
        // Both fields are trimmed, so passwords that differ only in outer spaces count as equal,
        // and an all-space entry counts as empty.
        String newPwd = ((CEditText) findViewById(R.id.edtGetPwd_New)).getText().toString().trim();
        String repeatPwd = repeatPwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(repeatPwd)) {
            showToast("请设置密码！");
        } else if (!newPwd.equals(repeatPwd)) {
            showToast("两次输入的密码不一致");
        } else {
            //请求修改密码。
            String url = "getdata?action=GetForgetCheck3";
            // Both checkId and the new password are URL-encoded into the form parameters.
            String params = "&pCheckId=" + TextUtil.encodeUrl(checkId) + "&pPass=" + TextUtil.encodeUrl(newPwd);
            submitTask = new SubmitTask(url, params, this);
            submitTask.execute();
        }
    }

    /**
     * 异步设置密码。
     */
    private class SubmitTask extends AsyncTask<Void, Void, String> {
        private String url, params;

        SubmitTask(String url, String params, Context context) {
            this.url = url;
            this.params = params;
        }

        protected void onPreExecute() {
            showLoading("设置密码中...");
        }

        @Override
        protected String doInBackground(Void... params) {
            // An empty reply on failure makes JSON parsing fail in onPostExecute.
            String res = "";
            try {
                res = app.postRequest(url, this.params);
            } catch (Exception ex) {
            }
            return res;
        }

        @Override
        protected void onPostExecute(final String data) {
            submitTask = null;
            hideLoading();
            int code = 0;
            String msg;
            try {
                JSONObject json = new JSONObject(data);
                code = json.getInt("Code");
                msg = json.getString("Info");
            } catch (Exception ex) {
                // When the reply cannot be parsed, code stays 0 and the exception text becomes the
                // toast message.
                msg = ex.toString();
            }
            if (code == 1) {
                //执行成功。
                Intent intent = new Intent(GetPwdNewActivity.this, DialogActivity.class);
                intent.putExtra("msg", "密码设置成功");
                intent.putExtra("okOnly", "1");
                // The same request code is checked in onActivityResult to end this screen after
                // the dialog closes.
                startActivityForResult(intent, app.getDialogRequestCode());
            } else {
                showToast(msg);
            }
        }

        @Override
        protected void onCancelled() {
            submitTask = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the success dialog, whatever its code, is passed back as result 1, which
        // makes GetPwdActivity finish too.
        if (requestCode == app.getDialogRequestCode()) {
            setResult(1, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_pwd_new);

        // Needs extras on the launching intent; GetPwdActivity puts checkId there.
        checkId=getIntent().getExtras().getString("checkId");

        ConstraintLayout clGetPwdNewBack = findViewById(R.id.clGetPwd_New_Back);
        clGetPwdNewBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        repeatPwdInput = findViewById(R.id.edtGetPwd_RePwd);
        repeatPwdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                         public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                                                             boolean result = false;
                                                             // The Done IME action, or an action id equal to the
                                                             // OK button's id, submits the form.
                                                             if (id == R.id.btnGetPwd_New_Ok || id == EditorInfo.IME_ACTION_DONE) {
                                                                 submit(textView);
                                                                 result = true;
                                                             }
                                                             return result;
                                                         }
                                                     }
        );

        Button btnGetPwdNewOk = findViewById(R.id.btnGetPwd_New_Ok);
        btnGetPwdNewOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                submit(view);
            }
        });
    }
}
