/*
 * Lets the user top up their balance by entering a payment order number and an amount. When the
 * screen opens, it asks the server for the payee account and shows it in accountEdit. Both
 * requests run through PayTask, which posts in the background and then acts on the reply according
 * to its type: 0 fills the account field, and 1 reports the outcome and closes the screen after a
 * success. submitTask is set while a request is outstanding and cleared when it ends.
 */
package com.talvovio.tmk.ui.uc;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;

import org.json.JSONObject;

public class AddMoneyActivity extends BaseActivity {

    private EditText accountEdit, moneyEdit, orderNoEdit;
    /**
     * The two request kinds share this field, so submit is refused until the account lookup
     * started in onCreate has returned.
     */
    private PayTask submitTask = null;


    private void requestPayAccount(){

        String append = "&token=" + TextUtil.encodeUrl(app.getUserToken());
        // The empty message means onPreExecute shows no loading dialog for this background lookup.
        submitTask = new PayTask("getdataseller?action=PayZfbGetAccount", append, "", 0);
        submitTask.execute();
    }

    private void submit() {

        // While a request runs, a second tap or the keyboard's Done sends nothing more.
        if (submitTask != null) return;

        String orderNo = orderNoEdit.getText().toString().trim();
        String money = moneyEdit.getText().toString().trim();

        // The order number is checked before the amount, so only one toast appears at a time.
        if (TextUtils.isEmpty(orderNo)) {
            showToast("请输入支付宝交易号");
        } else {
            if (TextUtils.isEmpty(money)) {
                showToast("请输入充值金额");
            } else {

                String append = "&token=" + TextUtil.encodeUrl(app.getUserToken());
                append += ("&pAliOrder=" + orderNo + "&pAliNum=" + money);

                submitTask = new PayTask("getdataseller?action=AddMoney", append, "提交充值中...", 1);
                submitTask.execute();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);

        ConstraintLayout clBack = (ConstraintLayout)findViewById(R.id.clUC_AddMoney_Back);
        clBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvLeft = (TextView)findViewById(R.id.tvUC_AddMoney_Left);
        // Shows the cached balance from app.user. This screen does not refresh it after a top-up.
        tvLeft.setText(TextUtil.formatNumber(app.user.userSave, "￥0.00"));

        accountEdit = (EditText)findViewById(R.id.edtUC_AddMoney_Account);
        orderNoEdit = (EditText)findViewById(R.id.edtUC_AddMoney_OrderNo);
        moneyEdit = (EditText)findViewById(R.id.edtUC_AddMoney_Money);
        moneyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                }
                // Returning false leaves the Done action unconsumed, so the keyboard's default
                // handling still runs after submit.
                return false;
            }
        });

        Button btnSubmit = (Button)findViewById(R.id.btnUC_AddMoney);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        requestPayAccount();
    }

    /**
     * type selects how handleResult uses a successful reply: 0 writes Info into accountEdit, and 1
     * toasts Info and finishes.
     */
    private class PayTask extends AsyncTask<Void, Void, String> {
        private final String url;
        private final String params;
        private final String message;
        private final int type;

        PayTask(String url, String params, String message, int type) {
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
        protected void onPreExecute(){

            if (!TextUtils.isEmpty(this.message))
            showLoading(this.message);
        }

        @Override
        protected void onPostExecute(final String result) {
            handleResult(result);
        }

        protected void handleResult(final String result) {
            // Cleared first, so a further submit is possible even when the reply cannot be parsed.
            submitTask = null;

            // These defaults make a reply that is not JSON, or lacks Code, count as a failure and
            // go to the toast branch.
            int Code = 0;
            String Info = "";
            try {
                JSONObject jsonObject = new JSONObject(result);
                Code = jsonObject.getInt("Code");
                Info = jsonObject.getString("Info");
            }
            catch (Exception ee){}
            hideLoading();

            if (Code == 1) {
               if (this.type == 0) {accountEdit.setText(Info);}
               else {
                   showToast(Info);

                   finish();
               }
            } else {

                showToast(Info);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so the guard is released here instead.
            submitTask = null;
        }
    }
}
