/*
 * Shows the cost summary for listing one product and submits it to the server for a listing check.
 * onCreate reads the product and fee figures from the Intent extras. setupViews fills the header,
 * up to three cost rows and the user's balances from app.user, hiding cost rows whose total is
 * empty or not positive. Two option rows set payStyle, which PostCheckTask sends with the
 * ProPostCheck action. On Code 1 the activity stores the returned SerProductCheck value under
 * "check" in the result Intent, returns result code 1 and closes; otherwise it shows a message.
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

public class ProductOnSaleActivity extends BaseActivity {

    /**
     * The latest post-check request. It is set on each button press and reset to null when that
     * task finishes or is cancelled.
     */
    private PostCheckTask postTask;

    private ImageLoader imageLoader;

    /**
     * Figures come from the Intent extras as strings. Those parsed in setupViews must be numeric,
     * except serviceFee and moneyFee, which may be empty or null to hide their rows.
     */
    private String proId, title, proPic, price, actPrice, discount, kind,
            count,
            reward, oneServiceFee, serviceFee, oneMoneyFee, moneyFee,
            addTime;

    private TextView msgText;

    TextView subject1, price1, count1, pay1;
    TextView subject2, price2, count2, pay2;
    View list2;
    TextView subject3, price3, count3, pay3;
    View list3;

    /**
     * payStyle holds "0" or "1" as text and starts at "1". Only the two option rows change it, and
     * its current value is sent as pPayStyle.
     */
    private ConstraintLayout payStyleLayout, creditLayout;
    private String payStyle = "1";
    private ImageView payStyleIcon0, payStyleIcon1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_on_sale);

        imageLoader = ImageLoader.getInstance();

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
        reward = bundle.getString("reward");
        oneServiceFee = bundle.getString("oneServiceFee");
        serviceFee = bundle.getString("serviceFee");
        oneMoneyFee = bundle.getString("oneMoneyFee");
        moneyFee = bundle.getString("moneyFee");
        setupViews();
    }

    private void setupViews() {
        ConstraintLayout layoutBack = (ConstraintLayout) findViewById(R.id.clIssue_Success_Back);
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView proPicImg = (ImageView) findViewById(R.id.imgSeller_Product_ProPic);
        try {
            imageLoader.displayImage(proPic, proPicImg);
        } catch (Exception e) {

        }

        TextView proIdText = (TextView) findViewById(R.id.tvSeller_Product_ProID);
        proIdText.setText("商品编号：" + proId);
        TextView titleText = (TextView) findViewById(R.id.tvSeller_Product_ProTitle);
        titleText.setText(title);

        TextView actPriceText = (TextView) findViewById(R.id.tvSeller_Product_ActPrice);
        actPriceText.setText(TextUtil.formatNumber(Double.valueOf(actPrice), "0.00") + "元 " + TextUtil.formatNumber(Double.valueOf(discount), "0.0") + "折");

        TextView timeText = (TextView) findViewById(R.id.tvSeller_Product_Time);
        timeText.setText("创建时间：" + addTime);

        payStyleLayout = (ConstraintLayout) findViewById(R.id.clProduct_OnSale_PayStyle);
        creditLayout = (ConstraintLayout) findViewById(R.id.clProduct_OnSale_Credit);

        subject1 = (TextView) findViewById(R.id.tvProduct_OnSale_Subject1);
        price1 = (TextView) findViewById(R.id.tvProduct_OnSale_Price1);
        count1 = (TextView) findViewById(R.id.tvProduct_OnSale_Count1);
        pay1 = (TextView) findViewById(R.id.tvProduct_OnSale_Pay1);

        subject2 = (TextView) findViewById(R.id.tvProduct_OnSale_Subject2);
        price2 = (TextView) findViewById(R.id.tvProduct_OnSale_Price2);
        count2 = (TextView) findViewById(R.id.tvProduct_OnSale_Count2);
        pay2 = (TextView) findViewById(R.id.tvProduct_OnSale_Pay2);
        list2 = findViewById(R.id.vProduct_OnSale_List2);

        subject3 = (TextView) findViewById(R.id.tvProduct_OnSale_Subject3);
        price3 = (TextView) findViewById(R.id.tvProduct_OnSale_Price3);
        count3 = (TextView) findViewById(R.id.tvProduct_OnSale_Count3);
        pay3 = (TextView) findViewById(R.id.tvProduct_OnSale_Pay3);
        list3 = findViewById(R.id.vProduct_OnSale_List3);

        // kind "0" gets the 推广 label and keeps the pay-style and credit sections. Any other kind
        // gets 返现 and hides both sections, though payStyle is still sent with its current value.
        if (kind.equals("0")) {
            subject1.setText("推广");
        } else {
            subject1.setText("返现");
            payStyleLayout.setVisibility(View.GONE);
            creditLayout.setVisibility(View.GONE);
        }
        price1.setText(TextUtil.formatNumber(Double.valueOf(reward), "￥0.00"));
        count1.setText(count + "份");
        // Row 1's total is computed here rather than read from the extras. For example, count "10"
        // and reward "2.5" multiply to 25.0, which is then formatted with "￥0.00". Rows 2 and 3
        // show the totals passed in.
        pay1.setText(TextUtil.formatNumber(Double.valueOf(count) * Double.valueOf(reward), "￥0.00"));

        // isEmpty covers null and "", and the || keeps Double.valueOf off empty text. A total of 0
        // or below hides row 2's five views, including list2.
        if (TextUtils.isEmpty(serviceFee)||(Double.valueOf(serviceFee)<=0)) {
            subject2.setVisibility(View.GONE);
            price2.setVisibility(View.GONE);
            count2.setVisibility(View.GONE);
            pay2.setVisibility(View.GONE);
            list2.setVisibility(View.GONE);
        } else {
            // The per-unit fee is shown unformatted, the count gets a 份 suffix, and the total uses
            // "0.00" with 积分.
            price2.setText(oneServiceFee + "积分");
            count2.setText(count + "份");
            pay2.setText(TextUtil.formatNumber(Double.valueOf(serviceFee), "0.00") + "积分");
        }

        // The cash row follows the same rule: moneyFee "0" hides it, and "12" shows it with
        // "￥0.00" amounts.
        if (TextUtils.isEmpty(moneyFee)||(Double.valueOf(moneyFee)<=0)) {
            subject3.setVisibility(View.GONE);
            price3.setVisibility(View.GONE);
            count3.setVisibility(View.GONE);
            pay3.setVisibility(View.GONE);
            list3.setVisibility(View.GONE);
        } else {
            price3.setText(TextUtil.formatNumber(Double.valueOf(oneMoneyFee), "￥0.00"));
            count3.setText(count + "份");
            pay3.setText(TextUtil.formatNumber(Double.valueOf(moneyFee), "￥0.00"));
        }

        // These two icons mirror payStyle: the selected option gets the ok image and the other
        // gets the no image.
        payStyleIcon0 = (ImageView) findViewById(R.id.imgProduct_OnSale_PayStyle0);
        payStyleIcon1 = (ImageView) findViewById(R.id.imgProduct_OnSale_PayStyle1);

        ((TextView) findViewById(R.id.tvProduct_OnSale_Save)).setText(TextUtil.formatNumber(app.user.userSave, "0.00"));
        ((TextView) findViewById(R.id.tvProduct_OnSale_Integral)).setText(TextUtil.formatNumber(app.user.userInterval, "0.00"));
        ((TextView) findViewById(R.id.tvProduct_OnSale_Credit)).setText(TextUtil.formatNumber(app.user.userCredit, "0.00"));
        ((TextView) findViewById(R.id.tvProduct_OnSale_CreditUsed)).setText(TextUtil.formatNumber(app.user.userCreditUsed, "0.00"));

        ConstraintLayout payStyle0Layout = (ConstraintLayout) findViewById(R.id.clProduct_OnSale_PayStyle0);
        payStyle0Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting option 0 updates payStyle and swaps both icons, so exactly one shows
                // as chosen.
                payStyle = "0";
                payStyleIcon0.setImageResource(R.mipmap.ico_issue_rbtn_ok);
                payStyleIcon1.setImageResource(R.mipmap.ico_issue_rbtn_no);
            }
        });
        ConstraintLayout payStyle1Layout = (ConstraintLayout) findViewById(R.id.clProduct_OnSale_PayStyle1);
        payStyle1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Option 1 does the mirror image of option 0.
                payStyle = "1";
                payStyleIcon1.setImageResource(R.mipmap.ico_issue_rbtn_ok);
                payStyleIcon0.setImageResource(R.mipmap.ico_issue_rbtn_no);
            }
        });

        Button btnIssue = (Button) findViewById(R.id.btnProduct_OnSale);
        btnIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any earlier message before the new request starts.
                msgText.setVisibility(View.INVISIBLE);
                String action = "getdataseller?action=ProPostCheck";
                // The token is URL-encoded, and payStyle is read at the moment of the press.
                String params = "&token=" + TextUtil.encodeUrl(app.getUserToken())
                        + "&pProID=" + proId
                        + "&pPayStyle=" + payStyle;

                postTask = new PostCheckTask(action, params);
                postTask.execute();
            }
        });

        // Although this is assigned after the listeners are set, msgText is read only in the click
        // handler and task callbacks, which run after setupViews returns.
        msgText = (TextView) findViewById(R.id.tvProduct_OnSale_Msg);
    }

    /**
     * The worker thread only posts the request. The loading indicator, the result handling and the
     * field reset all happen on the UI thread.
     */
    private class PostCheckTask extends AsyncTask<Void, Void, String> {
        private String action;
        private String params;

        PostCheckTask(String action, String params) {
            super();
            this.action = action;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            showLoading("正在处理中..");
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Any request exception leaves result as "". JSON parsing then throws, and the catch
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
            postTask = null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The field is cleared and the loading indicator hidden before the response is
            // examined, on every path.
            postTask = null;
            hideLoading();
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("Code");
                String info = jsonObject.getString("Info");

                if (code == 1) {
                    // InfoObj is read as a string and parsed again as JSON. A missing InfoObj or
                    // SerProductCheck throws into the catch, which shows the failure text.
                    JSONObject infoObj = new JSONObject(jsonObject.getString("InfoObj"));

                    showToast("提交上架成功！");
                    Intent data = getIntent();
                    // The launching Intent is returned with the check value added under "check"
                    // and result code 1.
                    data.putExtra("check", infoObj.getString("SerProductCheck"));
                    setResult(1, data);
                    finish();
                } else {
                    msgText.setVisibility(View.VISIBLE);
                    // When the server's Info contains the 账户存款和信用额度 phrase, it is replaced by a
                    // fixed longer prompt; any other Info is shown as received.
                    if (info.contains("账户存款和信用额度")) {
                        info = "账户存款和信用额度不足以抵扣薪酬托管,请去充值！";
                    }
                    msgText.setText(info);
                }
            } catch (Exception e) {
                msgText.setVisibility(View.VISIBLE);
                msgText.setText("提交上架处理失败！");
            }
        }
    }

}
