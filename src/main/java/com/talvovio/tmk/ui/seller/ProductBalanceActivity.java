/*
 * Shows a seller the settlement breakdown for one product and lets the seller settle it on the
 * server. onCreate copies the product and fee figures from the launching Intent's extras as
 * strings. setupViews then fills a header and up to three fee rows from them, hiding the second
 * and third rows when their totals are empty or not positive. Pressing the settle button runs
 * SettleTask, which posts the ProClear action off the UI thread. On a response Code of 1 the
 * screen returns result code 1 and closes; otherwise the message line shows the server's Info or a
 * fixed failure text.
 */
package com.talvovio.tmk.ui.seller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;

import org.json.JSONObject;

public class ProductBalanceActivity extends BaseActivity {

    /**
     * The latest settle request. It is set on each button press and reset to null when that task
     * finishes or is cancelled.
     */
    private SettleTask settleTask;
    private ImageLoader imageLoader;

    /**
     * Every figure arrives as a string from the Intent extras. The amount fields that setupViews
     * parses with Double.valueOf must hold numeric text. serviceFee and moneyFee may also be empty
     * or null, which hides their row instead.
     */
    private String proId, title, proPic, price, actPrice, discount, kind,
            count, countSuccess,
            reward, serDeposit, serDepositSuccess, serDepositLeft,
            oneServiceFee, serviceFee, serviceFeeSuccess, serviceFeeLeft,
            oneMoneyFee, moneyFee, moneyFeeSuccess, moneyFeeLeft, addTime;

    private TextView msgText;

    /**
     * Row 1 is the reward row, which this class never hides. It shows the per-unit reward, the
     * counts, and the deposit paid, used and left.
     */
    TextView subject1, price1, count1, countFinished1, pay1, used1, back1;
    /**
     * Rows 2 and 3 also keep their caption views so that a whole row can be hidden when its fee
     * total is empty or not positive.
     */
    TextView subject2, price2, count2, countFinished2, pay2, used2, back2, payCaption2, usedCaption2, backCaption2;
    TextView subject3, price3, count3, countFinished3, pay3, used3, back3, payCaption3, usedCaption3, backCaption3;
    View list2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_balance);

        imageLoader = ImageLoader.getInstance();

        // getExtras must return a bundle here. Each value is read with getString, so a missing key
        // gives null.
        Bundle bundle = getIntent().getExtras();
        proId = bundle.getString("proId");
        title = bundle.getString("title");
        proPic = bundle.getString("proPic");
        price = bundle.getString("price");
        actPrice = bundle.getString("actPrice");
        discount = bundle.getString("discount");
        addTime = bundle.getString("addTime");
        kind = bundle.getString("kind");
        count = bundle.getString("count");
        countSuccess = bundle.getString("countSuccess");
        reward = bundle.getString("reward");
        serDeposit = bundle.getString("serDeposit");
        serDepositSuccess = bundle.getString("serDepositSuccess");
        serDepositLeft = bundle.getString("serDepositLeft");
        oneServiceFee = bundle.getString("oneServiceFee");
        serviceFee = bundle.getString("serviceFee");
        serviceFeeSuccess = bundle.getString("serviceFeeSuccess");
        serviceFeeLeft = bundle.getString("serviceFeeLeft");
        oneMoneyFee = bundle.getString("oneMoneyFee");
        moneyFee = bundle.getString("moneyFee");
        moneyFeeSuccess = bundle.getString("moneyFeeSuccess");
        moneyFeeLeft = bundle.getString("moneyFeeLeft");
        // Views are filled only after every field is read, because setupViews formats the fields
        // directly.
        setupViews();
    }

    private void setupViews() {
        ConstraintLayout layoutBack = (ConstraintLayout) findViewById(R.id.clProduct_Balance_Back);
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView proPicImg = (ImageView) findViewById(R.id.imgSeller_Product_ProPic);
        // Image loading errors are caught and ignored, so the text fields below are still filled.
        try {
            imageLoader.displayImage(proPic, proPicImg);
        } catch (Exception e) {

        }

        TextView proIdText = (TextView) findViewById(R.id.tvSeller_Product_ProID);
        proIdText.setText("商品编号：" + proId);
        TextView titleText = (TextView) findViewById(R.id.tvSeller_Product_ProTitle);
        titleText.setText(title);

        TextView actPriceText = (TextView) findViewById(R.id.tvSeller_Product_ActPrice);
        // Joins the activity price, formatted with the "0.00" pattern and followed by 元, with the
        // discount, formatted with the "0.0" pattern and followed by 折. Both extras must parse as
        // doubles.
        actPriceText.setText(TextUtil.formatNumber(Double.valueOf(actPrice), "0.00") + "元 " + TextUtil.formatNumber(Double.valueOf(discount), "0.0") + "折");

        TextView timeText = (TextView) findViewById(R.id.tvSeller_Product_Time);
        timeText.setText("创建时间：" + addTime);

        subject1 = (TextView) findViewById(R.id.tvProduct_Balance_Subject1);
        price1 = (TextView) findViewById(R.id.tvProduct_Balance_Price1);
        count1 = (TextView) findViewById(R.id.tvProduct_Balance_Count1);
        countFinished1 = (TextView) findViewById(R.id.tvProduct_Balance_CountF1);
        pay1 = (TextView) findViewById(R.id.tvProduct_Balance_Pay1);
        used1 = (TextView) findViewById(R.id.tvProduct_Balance_Used1);
        back1 = (TextView) findViewById(R.id.tvProduct_Balance_Back1);

        subject2 = (TextView) findViewById(R.id.tvProduct_Balance_Subject2);
        price2 = (TextView) findViewById(R.id.tvProduct_Balance_Price2);
        count2 = (TextView) findViewById(R.id.tvProduct_Balance_Count2);
        countFinished2 = (TextView) findViewById(R.id.tvProduct_Balance_CountF2);
        payCaption2 = (TextView) findViewById(R.id.tvProduct_Balance_Pay_Cap2);
        pay2 = (TextView) findViewById(R.id.tvProduct_Balance_Pay2);
        usedCaption2 = (TextView) findViewById(R.id.tvProduct_Balance_Used_Cap2);
        used2 = (TextView) findViewById(R.id.tvProduct_Balance_Used2);
        backCaption2 = (TextView) findViewById(R.id.tvProduct_Balance_Back_Cap2);
        back2 = (TextView) findViewById(R.id.tvProduct_Balance_Back2);
        list2 = findViewById(R.id.vProduct_Balance_List2);

        subject3 = (TextView) findViewById(R.id.tvProduct_Balance_Subject3);
        price3 = (TextView) findViewById(R.id.tvProduct_Balance_Price3);
        count3 = (TextView) findViewById(R.id.tvProduct_Balance_Count3);
        countFinished3 = (TextView) findViewById(R.id.tvProduct_Balance_CountF3);
        payCaption3 = (TextView) findViewById(R.id.tvProduct_Balance_Pay_Cap3);
        pay3 = (TextView) findViewById(R.id.tvProduct_Balance_Pay3);
        usedCaption3 = (TextView) findViewById(R.id.tvProduct_Balance_Used_Cap3);
        used3 = (TextView) findViewById(R.id.tvProduct_Balance_Used3);
        backCaption3 = (TextView) findViewById(R.id.tvProduct_Balance_Back_Cap3);
        back3 = (TextView) findViewById(R.id.tvProduct_Balance_Back3);

        // kind "0" gives row 1 the 推广 label; any other value gives it 返现. kind must be non-null
        // for equals to run.
        if (kind.equals("0")) {
            subject1.setText("推广");
        } else {
            subject1.setText("返现");
        }
        // Money amounts go through the "￥0.00" pattern, while count and countSuccess are shown
        // exactly as received.
        price1.setText(TextUtil.formatNumber(Double.valueOf(reward), "￥0.00"));
        count1.setText(count);
        countFinished1.setText(countSuccess);
        pay1.setText(TextUtil.formatNumber(Double.valueOf(serDeposit), "￥0.00"));
        used1.setText(TextUtil.formatNumber(Double.valueOf(serDepositSuccess), "￥0.00"));
        back1.setText(TextUtil.formatNumber(Double.valueOf(serDepositLeft), "￥0.00"));

        // TextUtils.isEmpty is true for both null and "", and the || short-circuits, so
        // Double.valueOf only ever sees non-empty text. A total of 0 or below hides all eleven
        // row-2 views, including list2.
        if (TextUtils.isEmpty(serviceFee) || (Double.valueOf(serviceFee) <= 0)) {
            subject2.setVisibility(View.GONE);
            price2.setVisibility(View.GONE);
            count2.setVisibility(View.GONE);
            countFinished2.setVisibility(View.GONE);
            payCaption2.setVisibility(View.GONE);
            pay2.setVisibility(View.GONE);
            usedCaption2.setVisibility(View.GONE);
            used2.setVisibility(View.GONE);
            backCaption2.setVisibility(View.GONE);
            back2.setVisibility(View.GONE);
            list2.setVisibility(View.GONE);
        } else {
            // oneServiceFee is shown unformatted, while the three totals use the "0.00" pattern
            // with a 积分 suffix. serviceFeeSuccess and serviceFeeLeft are parsed only in this
            // branch.
            price2.setText(oneServiceFee + "积分");
            count2.setText(count);
            countFinished2.setText(countSuccess);
            pay2.setText(TextUtil.formatNumber(Double.valueOf(serviceFee), "0.00") + "积分");
            used2.setText(TextUtil.formatNumber(Double.valueOf(serviceFeeSuccess), "0.00") + "积分");
            back2.setText(TextUtil.formatNumber(Double.valueOf(serviceFeeLeft), "0.00") + "积分");
        }

        // The cash fee row follows the same rule: moneyFee "0" or "-2" hides it, and "5" shows it
        // with three "￥0.00" amounts.
        if (TextUtils.isEmpty(moneyFee) || (Double.valueOf(moneyFee) <= 0)) {
            subject3.setVisibility(View.GONE);
            price3.setVisibility(View.GONE);
            count3.setVisibility(View.GONE);
            countFinished3.setVisibility(View.GONE);
            payCaption3.setVisibility(View.GONE);
            pay3.setVisibility(View.GONE);
            usedCaption3.setVisibility(View.GONE);
            used3.setVisibility(View.GONE);
            backCaption3.setVisibility(View.GONE);
            back3.setVisibility(View.GONE);
        } else {
            price3.setText(TextUtil.formatNumber(Double.valueOf(oneMoneyFee), "￥0.00"));
            count3.setText(count);
            countFinished3.setText(countSuccess);
            pay3.setText(TextUtil.formatNumber(Double.valueOf(moneyFee), "￥0.00"));
            used3.setText(TextUtil.formatNumber(Double.valueOf(moneyFeeSuccess), "￥0.00"));
            back3.setText(TextUtil.formatNumber(Double.valueOf(moneyFeeLeft), "￥0.00"));
        }

        // msgText is assigned before it can be used, since button clicks and task callbacks arrive
        // only after setupViews returns.
        msgText = (TextView) findViewById(R.id.tvProduct_Balance_Msg);

        Button btnSettle = (Button) findViewById(R.id.btnProduct_Balance);
        btnSettle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides any message left from an earlier attempt before the new request starts.
                msgText.setVisibility(View.INVISIBLE);
                String action = "getdataseller?action=ProClear";
                // The token is URL-encoded through TextUtil.encodeUrl; proId is appended as it
                // stands.
                String params = "&token=" + TextUtil.encodeUrl(app.getUserToken())
                        + "&pProID=" + proId;

                settleTask = new SettleTask(action, params);
                settleTask.execute();
            }
        });
    }

    /**
     * Runs the settle request on a worker thread. onPreExecute, onCancelled and onPostExecute run
     * on the UI thread, so they may touch views and the settleTask field.
     */
    private class SettleTask extends AsyncTask<Void, Void, String> {
        private String action;
        private String params;

        SettleTask(String action, String params) {
            super();
            this.action = action;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            showLoading("正在结算中..");
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Any exception leaves result as "". onPostExecute cannot parse that as JSON, so it
            // shows the fixed failure text.
            String result = "";
            try {
                result = app.postRequest(action, params);
            } catch (Exception e) {

            }
            return result;
        }

        @Override
        protected void onCancelled() {
            settleTask = null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The field is cleared and the loading indicator hidden before the response is
            // examined, so both happen whether settling succeeds or fails.
            settleTask = null;
            hideLoading();
            try {
                JSONObject jsonObject = new JSONObject(result);
                // The response must carry both Code and Info. A missing key or non-JSON text
                // throws into the catch below.
                int code = jsonObject.getInt("Code");
                String info = jsonObject.getString("Info");

                if (code == 1) {
                    showToast("商品结算完成！");
                    // The launching Intent itself is returned as the result data, with result code
                    // 1, before the screen closes.
                    Intent data = getIntent();
                    setResult(1, data);
                    finish();
                } else {
                    // On any other code the message line is made visible and shows the server's
                    // Info as received.
                    msgText.setVisibility(View.VISIBLE);
                    msgText.setText(info);
                }
            } catch (Exception e) {
                msgText.setVisibility(View.VISIBLE);
                msgText.setText("商品结算失败！");
            }
        }
    }

}
