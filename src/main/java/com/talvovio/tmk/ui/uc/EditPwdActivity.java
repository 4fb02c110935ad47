/*
 * Checks that the new password equals the repeated one, then posts the URL-encoded token, old
 * password and new password on a worker thread and reads the reply on the UI thread. Code 1
 * toasts, returns result 1 and closes; any other code shows the server's Info.
 */
package com.talvovio.tmk.ui.uc;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.custom.CEditText;

import java.net.URLEncoder;

import org.json.JSONObject;

public class EditPwdActivity extends BaseActivity {

    private CEditText oldPwdEdit;
    private CEditText newPwdEdit;
    private CEditText rePwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pwd);

        // 关闭页面
        ConstraintLayout cl = (ConstraintLayout) findViewById(R.id.clUC_EditPwd_Back);
        cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //重置密码提交按钮
        Button btnOk = (Button) findViewById(R.id.btnUC_EditPwd_Ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitNewPassword(view);
            }
        });
        // 输入框初始化
        oldPwdEdit = (CEditText) findViewById(R.id.edtUC_EditPwd_OldPwd);
        newPwdEdit = (CEditText) findViewById(R.id.edtUC_EditPwd_NewPwd);
        rePwdEdit = (CEditText) findViewById(R.id.edtUC_EditPwd_RePwd);
    }

    protected void submitNewPassword(View v) {
        // Values are trimmed, so leading and trailing spaces are dropped before the compare and
        // the send.
        String oldPwd = oldPwdEdit.getText().toString().trim();
        String newPwd = newPwdEdit.getText().toString().trim();
        String rePwd = rePwdEdit.getText().toString().trim();
        // Only equality is checked, so two empty fields match and are sent.
        if (!newPwd.equals(rePwd)) {
            rePwdEdit.setError("两次输入的密码不一致");
            return;
        }
        String action = "getdatauser?action=UserEditPass&";
        String params = "";
        try {
            // Each value is UTF-8 URL-encoded; the repeated password is only compared, never sent.
            params += "token=" + URLEncoder.encode(app.getUserToken(), "utf-8");
            params += "&pUserPassOld=" + URLEncoder.encode(oldPwd, "utf-8");
            params += "&pUserPass1=" + URLEncoder.encode(newPwd, "utf-8");
        } catch (Exception e) {
            showToast("修改失败！！");
            return;
        }
        // The request runs on a worker thread, and the reply is read back on the UI thread.
        final String postData = params;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String jsonStr = app.postRequest(action, postData);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reply that is not JSON or lacks Code or Info is caught silently,
                        // leaving the screen open with no message.
                        try {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            if (jsonObject.getInt("Code") == 1) {
                                showToast("修改成功！");
                                Intent i = getIntent();
                                // Result code 1 tells the caller the change succeeded.
                                setResult(1, i);
                                finish();
                            } else {
                                showToast(jsonObject.getString("Info"));
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }).start();
    }
}
