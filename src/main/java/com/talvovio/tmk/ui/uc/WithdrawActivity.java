/*
 * Shows the Alipay withdrawal screen from the app's user record and runs two flows. Tapping the
 * account row asks one of the user's security questions at random in an input dialog. The answer
 * is then checked with the server, and on success the bind page opens. The two steps meet in
 * onActivityResult through their request codes and the stored question index. Submitting an amount
 * posts it with the token, updates app.user.userSave from the reply, and moves on to the
 * withdrawal records opened at status "1". Requests here call app.postRequest directly inside the
 * handlers.
 */
package com.talvovio.tmk.ui.uc;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.custom.CEditText;
import com.talvovio.tmk.custom.InputDialogActivity;

import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONObject;

/*
* 提现页面，点击 Zfb 先进行安全问答验证，再绑定支付宝
* */
public class WithdrawActivity extends BaseActivity {

    private TextView accountTitle;
    private TextView accountText;
    private TextView balanceText;
    private CEditText sumInput;
    /**
     * Index of the question that was asked, either 1 or 2. It is set when the dialog opens and
     * sent back as pAnsIndex when the answer returns.
     */
    private int securityQuestionIndex;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == app.getAlipayAnswerRequestCode()) {
            // 安全问答
            if (resultCode == 1) {
                // Only result 1 reaches this point, and the typed answer is read from the "sel"
                // extra.
                String sel = data.getStringExtra("sel");
                String params = "";
                try {
                    params = "&token=" + URLEncoder.encode(app.getUserToken(), "utf-8");
                    // The asked index is sent with the answer so the server checks it against the
                    // same question, e.g. pAnsIndex=2 after the hint showed the third field of
                    // app.user.question.
                    params += "&pAns=" + URLEncoder.encode(sel, "utf-8") + "&pAnsIndex=" + securityQuestionIndex + "&pStyle=3";
                } catch (Exception ex) {
                    // An encoding failure stops here, before any request is sent.
                    showToast("验证出错了！");
                    return;
                }
                // Only Code 1 opens the bind page. Any other code shows the server's Info, and an
                // unreadable response shows the failure message.
                String response = app.postRequest("getdatauser?action=UserQueCheck", params);
                try {
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("Code");
                    if (code == 1) {
                        // 验证通过，转到绑定页面
                        Intent intent = new Intent(WithdrawActivity.this, BindAlipayActivity.class);
                        startActivityForResult(intent, app.getBindAlipayRequestCode());
                    } else {
                        showToast(json.getString("Info"));
                    }
                } catch (Exception e) {
                    showToast("安全问题验证失败！");
                }
            }
        } else if (requestCode == app.getBindAlipayRequestCode()) {
            if (resultCode == 1) {
                // Result 1 from BindAlipayActivity redraws the account from app.user.
                accountText.setText("支付宝账号：" + app.user.reMoneyZfb);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        ConstraintLayout layout = findViewById(R.id.clUC_Withdraw_Back);
        layout.setOnClickListener(new WithdrawClickListener());

        accountTitle = findViewById(R.id.tvUC_Withdraw_AccountCap);
        accountTitle.setText("支付宝提现");

        accountText = findViewById(R.id.tvUC_Withdraw_Account);
        // isLockZfb 0 shows the unbound label instead of the account.
        accountText.setText("支付宝账号：" + (app.user.isLockZfb == 0 ? "未绑定" : app.user.reMoneyZfb));

        balanceText = findViewById(R.id.tvUC_Withdraw_Left);
        // Double.toString keeps at least one decimal, so a balance of 100 shows as "100.0元" and
        // 12.5 as "12.5元".
        balanceText.setText(Double.toString(app.user.userSave) + "元");

        sumInput = findViewById(R.id.edtUC_Withdraw_Sum);

        // The same variable is reused for the account row. Each of the three views gets its own
        // WithdrawClickListener, and the listener picks its action by view id.
        layout = findViewById(R.id.clUC_Withdraw_Zfb);
        layout.setOnClickListener(new WithdrawClickListener());

        AppCompatButton btn = findViewById(R.id.btnUC_Withdraw);
        btn.setOnClickListener(new WithdrawClickListener());
    }

    class WithdrawClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.clUC_Withdraw_Back:
                    finish();
                    break;
                case R.id.clUC_Withdraw_Zfb:
                    // 绑定支付宝账号前先做安全问答
                    if (TextUtils.isEmpty(app.user.question)) {
                        showToast("请设置安全问答后再进行！");
                    } else {
                        // nextInt(2) + 1 gives 1 or 2, so field 0 of the split string is never
                        // asked. For "a|b|c" with index 2 the hint is "c". The pipe is escaped
                        // because split takes a regex.
                        securityQuestionIndex = (new Random()).nextInt(2) + 1;
                        String question = app.user.question.split("\\|")[securityQuestionIndex];

                        Intent intent = new Intent(WithdrawActivity.this, InputDialogActivity.class);
                        intent.putExtra("title", "绑定支付宝账号，需要安全问答验证");
                        intent.putExtra("hint", question);
                        startActivityForResult(intent, app.getAlipayAnswerRequestCode());
                    }
                    break;
                case R.id.btnUC_Withdraw:
                    // An empty or blank amount marks the field with an error and sends nothing.
                    String num = sumInput.getText().toString().trim();
                    if (TextUtils.isEmpty(num)) {
                        sumInput.setError("请输入提现金额");
                        return;
                    }
                    String params = "";
                    try {
                        params = "&token=" + URLEncoder.encode(app.getUserToken(), "utf-8");
                        params += "&pZfbNum=" + URLEncoder.encode(num, "utf-8");
                    } catch (Exception ex) {
                        showToast("提交提现请求出错了！");
                        return;
                    }
                    String response = app.postRequest("getdatauser?action=ReMoneyZfb", params);
                    try {
                        JSONObject json = new JSONObject(response);
                        int code = json.getInt("Code");
                        if (code == 1) {
                            // On Code 1, Info holds the new balance, which replaces the local one.
                            app.user.userSave = json.getDouble("Info");

                            Bundle bd = new Bundle();
                            bd.putString("status", "1");
                            // Status "1" makes the record list open on its second tab, and finish
                            // drops this screen from the back stack.
                            app.startActivityWithExtras(WithdrawRecordActivity.class, bd);
                            finish();
                        } else {
                            showToast(json.getString("Info"));
                        }
                    } catch (Exception e) {
                        // When the reply is not valid JSON but still contains Code":1, it is
                        // treated as success and the balance is lowered locally by the entered
                        // amount, e.g. 100.0 - "30" gives 70.0.
                        if (response.contains("Code\":1")) {
                            app.user.userSave = app.user.userSave - Double.parseDouble(num);

                            Bundle bd = new Bundle();
                            bd.putString("status", "1");
                            app.startActivityWithExtras(WithdrawRecordActivity.class, bd);
                            finish();
                        } else {
                            showToast("提交提现请求出错了！");
                        }
                    }
                    break;
            }
        }
    }
}
