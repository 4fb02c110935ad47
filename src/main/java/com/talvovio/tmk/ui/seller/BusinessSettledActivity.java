/*
 * A shop-settling screen. On open it loads the user's registered shops, and it checks and submits
 * a product URL the user types. Typing is debounced through the TextWatcher and UrlCheckRunnable,
 * so checkShopUrl runs only after the input has been still for a while. checkShopUrl, addShopUrl
 * and loadShops each start a ShopRequestTask, and its actionType picks what onResult does: 0 shows
 * the shop name and keeper, 1 reloads the list, 2 rebuilds the list and switches between the add
 * and check panels. currentTask holds the latest task and is set back to null when that task
 * finishes or is cancelled.
 */
package com.talvovio.tmk.ui.seller;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvovio.tmk.MyPublic;
import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.SettledShopAdapter;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.model.ShopItem;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.ui.LoginActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessSettledActivity extends BaseActivity {
    private ConstraintLayout shopInfoLayout;
    private ConstraintLayout addLayout;
    private ConstraintLayout checkLayout;
    private EditText urlInput;

    /**
     * Time of the last edit in milliseconds. Every delayed UrlCheckRunnable compares against it,
     * so checks posted by earlier keystrokes see a recent edit and do nothing.
     */
    private long lastTextChangeTime;
    private ShopRequestTask currentTask;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                shopInfoLayout.setVisibility(View.GONE);
            }

            lastTextChangeTime = System.currentTimeMillis();
            // Each edit posts its own check 1500 ms later. With keystrokes at 0 and 800 ms, the
            // check at 1500 ms sees only 700 ms since the last edit and skips. The check at 2300
            // ms sees 1500 ms and runs.
            new Handler().postDelayed(new UrlCheckRunnable(), 1500);
        }
    };
    private TextView shopNameView;
    private TextView keeperView;

    /**
     * Posts to one endpoint in the background and handles the answer on the main thread.
     * actionType 0 is the URL check, 1 the add, and 2 the shop list, matching checkShopUrl,
     * addShopUrl and loadShops.
     */
    private class ShopRequestTask extends AsyncTask {

        private String requestUrl;
        private String requestParams;
        private boolean showProgress;
        private int actionType;

        ShopRequestTask(String url, String params, boolean showProgress, int actionType) {
            this.requestUrl = url;
            this.requestParams = params;
            this.showProgress = showProgress;
            this.actionType = actionType;
        }

        /**
         * If postRequest throws, the result stays an empty string. That fails JSON parsing in
         * onResult, so it is handled like any unreadable reply.
         */
        protected String request(Void... vs) {
            String result = "";
            try {
                result = app.postRequest(this.requestUrl, this.requestParams);
            } catch (Exception e) {

            }

            return result;
        }

        protected void onResult(String result) {
            currentTask = null;
            hideLoading();
            String message = "";
            String shopName = "";
            String keeper = "";
            // code stays 0 when the reply can't be parsed, which sends it to the toast branch. For
            // actionType 0, a reply with Code 1 but no usable InfoObj keeps code at 1 and shows
            // empty name and keeper texts.
            int code = 0;
            try {
                JSONObject json = new JSONObject(result);
                code = json.getInt("Code");
                message = json.getString("Info");

                if (actionType == 0) {
                    JSONObject infoObj = json.getJSONObject("InfoObj");
                    shopName = infoObj.getString("shopName");
                    keeper = infoObj.getString("keeper");
                }
            } catch (Exception e) {
            }

            if (code == 1) {
                if (actionType == 0) {
                    shopNameView.setText("店铺名称：" + shopName);
                    keeperView.setText("掌柜：" + keeper);
                    shopInfoLayout.setVisibility(View.VISIBLE);
                } else if (actionType == 1) {
                    loadShops();
                } else if (actionType == 2) {
                    // The raw reply is parsed again here because parseShopList needs InfoList,
                    // which this method does not read.
                    parseShopList(result);
                }
            } else {
                showToast(message);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The parameters are unused. The request is built entirely from the fields set in the
            // constructor.
            return request((Void[]) objects);
        }

        @Override
        protected void onCancelled() {
            currentTask = null;
        }

        @Override
        protected void onPostExecute(Object o) {
            onResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            // Only the add request sets showProgress, so checks and list loads run without a
            // loading indicator. hideLoading in onResult still runs for all three.
            if (showProgress) {
                showLoading("提交中，请稍候...");
            }
        }
    }

    class UrlCheckRunnable implements Runnable {

        @Override
        public void run() {
            // The 1000 ms threshold is below the 1500 ms posting delay, so the check posted by the
            // final edit passes and earlier ones do not.
            if (System.currentTimeMillis() - lastTextChangeTime >= 1000) {
                checkShopUrl();
            }
        }
    }

    private RecyclerView shopRecycler;
    private List<ShopItem> shops;
    private SettledShopAdapter shopAdapter;

    private void parseShopList(String result) {
        // The same list object is reused across reloads, so the click listener below reads the
        // entries of the latest reply.
        if (shops == null) {
            shops = new ArrayList<>();
        } else {
            shops.clear();
        }

        boolean allVerified = true;

        try {

            // Any reply containing the text token anywhere opens the login screen, but only while
            // MyPublic.debugEnabled is false. The flag is set before the login screen opens, so
            // later such replies fall through to normal parsing.
            if (result.contains("token")) {
                // 响应涉及 token 时跳转登录
                if (!MyPublic.debugEnabled) {
                    MyPublic.debugEnabled = true;
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, app.getLoginRequestCode());
                    return;
                }
            }

            JSONObject json = new JSONObject(result);
            int code = json.getInt("Code");

            if (code == 1) {
                JSONArray infoList = new JSONArray(json.getString("InfoList"));

                for (int i = 0; i < infoList.length(); i++) {
                    JSONObject infoObj = infoList.getJSONObject(i);
                    ShopItem item = new ShopItem();

                    // id is filled from the "Id" field.
                    item.id = infoObj.getString("Id");
                    item.shopName = infoObj.getString("ShopName");
                    item.shopWw = infoObj.getString("KeeperName");
                    item.shopId = infoObj.getString("ShopId");
                    item.time = infoObj.getString("AddTime");
                    item.status = infoObj.getString("RandCheck");

                    // A single shop whose RandCheck is not exactly 已验证 switches the screen to the
                    // check panel. An empty list keeps allVerified true and shows the add panel.
                    if (!item.status.equals("已验证")) {
                        allVerified = false;
                    }

                    shops.add(item);
                }

                if (allVerified) {
                    addLayout.setVisibility(View.VISIBLE);
                    checkLayout.setVisibility(View.GONE);
                } else {
                    addLayout.setVisibility(View.GONE);
                    checkLayout.setVisibility(View.VISIBLE);
                }


                shopRecycler = findViewById(R.id.rvSettled_Shop);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

                shopRecycler.setLayoutManager(linearLayoutManager);

                // A new layout manager and adapter are built on every reload and handed the
                // current height of the RecyclerView.
                shopAdapter = new SettledShopAdapter(this, shops, shopRecycler.getHeight());
                shopAdapter.setOnItemClickListener(new SettledShopAdapter.SettledShopClickListener() {
                    @Override
                    public void onItemClick(View view, int pos) {
                        ShopItem shopItem = shops.get(pos);
                        String cert = shopItem.id;
                    }
                });

                shopRecycler.setAdapter(shopAdapter);
            }
        } catch (Exception e) {
            // A missing field in any shop entry ends parsing here and shows the exception text.
            // The panels and adapter are then left as they were, while shops keeps only the
            // entries added before the failure.
            showToast(e.toString());
        }
    }

    private void loadShops() {
        String params = "&token=" + TextUtil.encodeUrl(app.getUserToken());

        // The list loads without a loading indicator. actionType 2 routes the reply to
        // parseShopList.
        currentTask = new ShopRequestTask("getdataseller?action=GetShops", params, false, 2);

        currentTask.execute(new Void[0]);
    }

    private void checkShopUrl() {
        String url = urlInput.getText().toString().trim();

        if (TextUtils.isEmpty(url)) {
            shopInfoLayout.setVisibility(View.GONE);
            return;
        }

        // The URL must contain id= in any letter case to be checked. The digits may be empty and
        // find matches anywhere in the text, so both ?ID=42&x=1 and a bare id= pass.
        String regex = "id=[\\d]*";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            String params = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pProductUrl=" + TextUtil.encodeUrl(url);

            currentTask = new ShopRequestTask("getdataseller?action=AddShopCheckUrl", params, false, 0);

            currentTask.execute(new Void[0]);
        }
    }

    /**
     * Same validation as checkShopUrl, but it calls AddShopUrl with a loading indicator. On
     * success it reloads the list. A URL without id= does nothing and shows no message.
     */
    private void addShopUrl() {
        String url = urlInput.getText().toString().trim();

        if (TextUtils.isEmpty(url)) {
            shopInfoLayout.setVisibility(View.GONE);
            return;
        }

        String regex = "id=[\\d]*";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            String params = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pProductUrl=" + TextUtil.encodeUrl(url);

            currentTask = new ShopRequestTask("getdataseller?action=AddShopUrl", params, true, 1);

            currentTask.execute(new Void[0]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_business_settled);

        ConstraintLayout clUC_Business_Settled_Back = findViewById(R.id.clUC_Business_Settled_Back);
        clUC_Business_Settled_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusinessSettledActivity.this.finish();
            }
        });

        TextView tvSettled_Shop = findViewById(R.id.tvSettled_Shop);
        tvSettled_Shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.startActivityWithExtras(SettledShopActivity.class, null);
            }
        });

        addLayout = findViewById(R.id.clSettled_Add);
        checkLayout = findViewById(R.id.clSettled_Check);

        urlInput = findViewById(R.id.edtProduct_Url);
        // Only callbacks use shopInfoLayout and the text views, and these run after onCreate, so
        // the fields assigned below are in place by then.
        urlInput.addTextChangedListener(textWatcher);

        shopInfoLayout = findViewById(R.id.clSettled_Shop);
        shopNameView = findViewById(R.id.tvSettled_ShopName);
        keeperView = findViewById(R.id.tvSettled_Ww);

        Button btnBusiness_Next = findViewById(R.id.btnBusiness_Next);
        btnBusiness_Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addShopUrl();
            }
        });

        ConstraintLayout clSettled_Kf_Qq = (ConstraintLayout) findViewById(R.id.clSettled_Kf_Qq);
        clSettled_Kf_Qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strMarkUrl = "mqqwpa://im/chat?chat_type=wpa&uin=123456789&version=1";
                // Checks that the QQ package is installed and shows a toast if not. Only then does
                // it start the mqqwpa chat intent.
                if (!MyPublic.isPackageInstalled(BusinessSettledActivity.this, "com.tencent.mobileqq")) {
                    BusinessSettledActivity.this.showToast("未安装有QQ应用！");
                    return;
                }
                Intent intentKefu_qq = new Intent(Intent.ACTION_VIEW, Uri.parse(strMarkUrl));
                startActivity(intentKefu_qq);
            }
        });

        //加载掌柜列表
        loadShops();
    }
}
