/*
 * Shows a seller's own products in a pull-to-refresh list, filtered by one of three product-type
 * tabs and one of five status tabs, and lets the seller act on each row. Every server call runs on
 * a new worker thread and posts its reply to `handler` as a `Message` whose `what` names the
 * request, and the handler then hands it to a parse or result method on the main thread. Row
 * actions record `selectedPosition` first. Actions that need confirming open `DialogActivity`, and
 * `onActivityResult` then calls the same method again with the prompt off to send the request.
 * `productList`, `selectedPosition`, `pageIndex`, `statusFilter`, `productType` and
 * `pendingOnSale` are shared by all of these paths, and `onCreate` must bind the views and
 * `refreshLayout` before a tab click starts the first load.
 */
package com.talvovio.tmk.ui.seller;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.MyPublic;
import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.SellerProductAdapter;
import com.talvovio.tmk.model.ProductItem;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.Logger;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.libs.RefreshListener;
import com.talvovio.tmk.ui.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SellerProductActivity extends BaseActivity {

    private ConstraintLayout tkTab;
    private ConstraintLayout mkTab;
    private ConstraintLayout mfTab;
    /**
     * Points at whichever of the three type indicators is painted red. `bindViews` starts it at
     * `tkIndicator`, and `ProductTypeClickListener` clears it before reassigning it, so only one
     * indicator is coloured at a time.
     */
    private ConstraintLayout selectedTabIndicator;
    private ConstraintLayout tkIndicator;
    private ConstraintLayout mkIndicator;
    private ConstraintLayout mfIndicator;
    /**
     * The five status tabs map in order to `statusFilter` values "0" to "4" in
     * `StatusClickListener`.
     */
    private TextView statusTab0;
    private TextView statusTab1;
    private TextView statusTab2;
    private TextView statusTab3;
    private TextView statusTab4;
    /**
     * Tracks the status tab drawn in the highlight colour so it can be greyed out when another is
     * chosen. It starts at `statusTab1`, matching the default `statusFilter` of "1".
     */
    private TextView selectedStatusView;


    private PullRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private SellerProductAdapter productAdapter;
    /**
     * Index into `productList` of the row whose button was last tapped. Every follow-up request
     * and result handler reads it, so it must still name the same row when the reply or dialog
     * result arrives.
     */
    private int selectedPosition;
    /**
     * Shared with `productAdapter`. It stays null until the first list reply has been parsed, and
     * a refresh swaps in a new list object.
     */
    private List<ProductItem> productList;

    /**
     * Each of these numbers is used twice: as the request code for a confirm or detail screen, and
     * as the `msg.what` that carries the matching server reply back to `handler`. `codeList` (list
     * loads) and `codeStopAuto` are only message codes. `codeOnSale`, `codeBalance` and `codeEdit`
     * are only request codes.
     */
    private final int codeList = 1;
    private final int codeClose = 2;
    private final int codeOnSale = 3;
    private final int codeSetOnSale = 4;
    private final int codeRefreshRank = 5;
    private final int codeReedit = 6;
    private final int codeBalance = 7;
    private final int codeEdit = 8;
    private final int codeAutoRefresh = 9;
    private final int codeStopAuto = 10;

    /**
     * Type tab in use: "0", "1" or "2". It picks the server action and `pStyle` in `loadProducts`,
     * and `parseProductList` reads it when a reply arrives to choose which field set to parse.
     */
    private String productType = "0";
    private String statusFilter = "1";
    /**
     * Last page requested. `loadProducts` stores it before sending, so `loadNextPage` asks for the
     * following page.
     */
    private int pageIndex = 1;

    /**
     * Holds the direction of the on-sale or off-sale change while the confirm dialog is open,
     * because the dialog result and the server reply carry no direction of their own. True means
     * putting on sale.
     */
    private boolean pendingOnSale = false;

    /**
     * `from` is 0 for a refresh, which replaces the list, and 1 for load-more, which appends.
     * `isFirst` also makes the parser rebuild the adapter. For example, type "1", page 2 and
     * status "1" build url "getdataseller?action=GetProsFl" with body
     * "&token=…&pageIndex=2&pageSize=30&status=1&pStyle=1". With no token the method goes to login
     * and sends nothing.
     */
    private void loadProducts(final int page, final String status, final String type, final int from, final boolean isFirst) {
        try {
            if (TextUtils.isEmpty(app.getUserToken())) {
                gotoLogin();
                return;
            }
            if (!isNetworkAvailable(this)) {
                showToast("网络连接失败，请检查网络！");
                // Ends the pull that asked for this page and offers the retry view.
                if (from == 0) {
                    refreshLayout.finishRefresh();
                } else {
                    refreshLayout.finishLoadMore();
                }
                // Switches to state view 3, the one whose retry button `showErrorRetry` wires up.
                refreshLayout.setState(3);
                showErrorRetry();
                return;
            }
            // State 1 is set only for a first load. `parseProductList` sets state 0 once the
            // adapter is attached.
            if (isFirst) {
                refreshLayout.setState(1);
            }
            // Both values are stored before the request so that load-more and `reloadProducts`
            // reuse the same page and filter.
            pageIndex = page;
            statusFilter = status;

            String url;
            // Type "0" uses one list action. Types "1" and "2" share the other action and differ
            // only by the `pStyle` value added below.
            if (type.equals("0")) {
                url = "getdataseller?" + "action=GetProsTg";
            } else {
                url = "getdataseller?" + "action=GetProsFl";
            }
            // The token is URL-encoded because it goes into a form-style body. The page size is
            // fixed at 30.
            String postStr = "&token=" + TextUtil.encodeUrl(app.getUserToken());
            postStr += "&pageIndex=" + page + "&pageSize=30&status=" + status;
            if (type.equals("1")) {
                postStr += "&pStyle=1";
            } else if (type.equals("2")) {
                postStr += "&pStyle=4";
            }

            final String url2 = url;
            final String postStr2 = postStr;

            // Network availability is checked again just before the worker thread starts.
            if (isNetworkAvailable(this)) {
                // The post blocks, so it runs off the main thread. The reply goes through
                // `handler` so that views are only touched on the main thread. `from` and
                // `isFirst` ride along as strings in the bundle and are parsed back in
                // `handleMessage`.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            String result = app.postRequest(url2, postStr2);
                            Bundle b = new Bundle();
                            b.putString("from", Integer.toString(from));
                            b.putString("isFirst", isFirst ? "1" : "0");

                            Message msg = new Message();
                            msg.what = codeList;
                            msg.obj = result;
                            msg.setData(b);
                            handler.sendMessage(msg);
                        } catch (Exception e) {
                            showToast(e.toString());
                        }
                    }
                }).start();
            } else {
                refreshLayout.setState(3);
                showErrorRetry();
            }
        } catch (Exception err) {
            showToast(err.toString());
            Logger.error(tag, err.toString());
        }
    }

    /**
     * Parsed items are appended to `productList`, which a refresh replaces once its list has
     * arrived. The spinner of a refresh or load-more is stopped up front so it does not keep
     * spinning if the parse below throws.
     */
    private void parseProductList(String result, int from, boolean isFirst) {
        try {
            if(from == 0) {
                refreshLayout.finishRefresh();
            } else {
                refreshLayout.finishLoadMore();
            }
            // Any reply that contains the text "token" is treated as a lost session unless
            // `MyPublic.debugEnabled` is set. `gotoLogin` sets that flag, so after one login
            // redirect this check no longer redirects.
            if (result.contains("token") && !MyPublic.debugEnabled) {
                gotoLogin();
                return;
            }
            JSONObject obj = new JSONObject(result);
            // `InfoList` is read as a string and parsed again. That accepts either a nested JSON
            // array or a string holding the array text.
            JSONArray arrInfo = new JSONArray(obj.getString("InfoList"));
            // The rows shown until now keep their list while a reload is on its way.
            if (from == 0) {
                productList = new ArrayList<>();
            }
            if (arrInfo.length() > 0) {
                JSONObject item;
                ProductItem data;
                // Every key is read with a throwing getter. One missing or mistyped field ends the
                // loop. Items added before it stay in the list, and the adapter is not built or
                // notified.
                for (int i = 0; i < arrInfo.length(); i++) {
                    item = arrInfo.getJSONObject(i);

                    data = new ProductItem();
                    data.proId = item.getString("ProID");
                    data.classId = item.getString("ClassId");
                    data.url = item.getString("Url");
                    data.title = item.getString("Title");
                    data.price = item.getDouble("Price");
                    data.actPrice = item.getDouble("ActPrice");
                    data.discount = item.getDouble("Discount");
                    data.picUrlTh = item.getString("PicUrlTh");
                    data.picUrl = item.getString("PicUrl");
                    data.description = item.getString("Description");
                    data.otherPicTh = item.getString("OtherPicTh");
                    data.otherPic = item.getString("OtherPic");
                    data.addTime = item.getString("AddTime");
                    data.proPushStyle = item.getInt("ProPushStyle");
                    // Type "0" rows carry their count and reward fields under plain names and add
                    // requirement and shop fields. Other types use the "Back" names plus search
                    // and money-fee fields, so the fields of the other set keep their defaults.
                    if (productType.equals("0")) {
                        data.count = item.getInt("Count");
                        data.reward = item.getDouble("Reward");
                        data.countLeft = item.getInt("CountLeft");
                        data.countSuccess = item.getInt("CountSuccess");
                        data.requirementList = item.getString("RequirementList");
                        data.requirementStyle = item.getInt("RequirementStyle");
                        data.shopWeixin = item.getString("ShopWeixin");
                        data.rewardCheckStyle = item.getInt("RewardCheckStyle");
                    } else {
                        data.count = item.getInt("CountBack");
                        data.reward = item.getDouble("RewardBack");
                        data.countLeft = item.getInt("CountLeftBack");
                        data.countSuccess = item.getInt("CountSuccessBack");
                        data.searchStyle = item.getInt("SearchStyle");
                        data.searchInfo = item.getString("SearchInfo");
                        data.moneyFee = item.getDouble("MoneyFee");
                        data.oneMoneyFee = item.getDouble("OneMoneyFee");
                        data.moneyFeeSuccess = item.getDouble("MoneyFeeSuccess");
                        data.moneyFeeLeft = item.getDouble("MoneyFeeLeft");
                    }
                    data.serProductCheck = item.getInt("SerProductCheck");
                    data.status = item.getString("Status");
                    data.serDeposit = item.getDouble("SerDeposit");
                    data.serDepositSuccess = item.getDouble("SerDepositSuccess");
                    data.serDepositLeft = item.getDouble("SerDepositLeft");
                    data.isProCleared = item.getInt("IsProCleared");
                    data.proClearTime = item.getString("ProClearTime");
                    data.oneServiceFee = item.getDouble("OneServiceFee");
                    data.serviceFee = item.getDouble("ServiceFee");
                    data.serviceFeeSuccess = item.getDouble("ServiceFeeSuccess");
                    data.serviceFeeLeft = item.getDouble("ServiceFeeLeft");
                    data.serviceReflesh = item.getDouble("ServiceReflesh");
                    data.refleshTimeOk = item.getString("RefleshTimeOk");
                    data.refleshTimeRate = item.getString("RefleshTimeRate");
                    data.isOnSale = item.getInt("IsOnSale");
                    productList.add(data);
                }
                // A non-empty page turns load-more on. An empty load-more page turns it off. An
                // empty refresh leaves the setting as it was.
                refreshLayout.setCanLoadMore(true);
            } else if (from == 1) {
                refreshLayout.setCanLoadMore(false);
            }
            this.recyclerView = findViewById(R.id.rvSeller_Product_List);
            // A first load or a refresh replaced `productList` with a new object, so a new adapter
            // must be built around it. Load-more appended to the same list, which only needs a
            // notify.
            if (isFirst || from == 0) {
                LinearLayoutManager mManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(mManager);
                productAdapter = new SellerProductAdapter(SellerProductActivity.this, productList, recyclerView.getHeight());
                productAdapter.setListener(new SellerProductAdapter.SellerProductListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // `selectedPosition` is recorded before dispatch because confirm dialogs
                        // and server replies later read the row from it rather than from this
                        // position.
                        String proId;
                        proId = productList.get(position).proId;
                        selectedPosition = position;

                        Intent intent;
                        switch (view.getId()) {
                            case R.id.btnSeller_Product_Edit: //编辑
                                intent = new Intent(SellerProductActivity.this, IssueProductActivity.class);
                                intent.putExtra("proId", proId);
                                intent.putExtra("title", productList.get(position).title);
                                intent.putExtra("classId", productList.get(position).classId);
                                intent.putExtra("url", productList.get(position).url);
                                // The edit screen gets the item's `actPrice` under the key
                                // "price".
                                intent.putExtra("price", String.valueOf(productList.get(position).actPrice));
                                intent.putExtra("picUrl", productList.get(position).picUrl);
                                intent.putExtra("desc", productList.get(position).description);
                                intent.putExtra("otherPic", productList.get(position).otherPic);
                                intent.putExtra("proPushStyle", String.valueOf(productList.get(position).proPushStyle));
                                intent.putExtra("count", String.valueOf(productList.get(position).count));
                                intent.putExtra("reward", String.valueOf(productList.get(position).reward));
                                intent.putExtra("requirementList", productList.get(position).requirementList);
                                intent.putExtra("requirementStyle", String.valueOf(productList.get(position).requirementStyle));
                                intent.putExtra("shopWeixin", productList.get(position).shopWeixin);
                                intent.putExtra("searchStyle", String.valueOf(productList.get(position).searchStyle));
                                intent.putExtra("searchInfo", productList.get(position).searchInfo);
                                // `codeEdit` has no branch in `onActivityResult`, so returning
                                // from the edit screen changes nothing here.
                                startActivityForResult(intent, codeEdit);
                                break;
                            case R.id.btnSeller_Product_Balance: //结算
                                intent = new Intent(SellerProductActivity.this, ProductBalanceActivity.class);
                                intent.putExtra("proId", proId);
                                intent.putExtra("title", productList.get(position).title);
                                intent.putExtra("proPic", productList.get(position).picUrlTh);
                                intent.putExtra("price", String.valueOf(productList.get(position).price));
                                intent.putExtra("actPrice", String.valueOf(productList.get(position).actPrice));
                                intent.putExtra("discount", String.valueOf(productList.get(position).discount));
                                intent.putExtra("addTime", productList.get(position).addTime);
                                intent.putExtra("kind", String.valueOf(productList.get(position).proPushStyle));
                                intent.putExtra("count", String.valueOf(productList.get(position).count));
                                intent.putExtra("countSuccess", String.valueOf(productList.get(position).countSuccess));
                                intent.putExtra("reward", String.valueOf(productList.get(position).reward));
                                intent.putExtra("serDeposit", String.valueOf(productList.get(position).serDeposit));
                                intent.putExtra("serDepositSuccess", String.valueOf(productList.get(position).serDepositSuccess));
                                intent.putExtra("serDepositLeft", String.valueOf(productList.get(position).serDepositLeft));
                                intent.putExtra("oneServiceFee", String.valueOf(productList.get(position).oneServiceFee));
                                intent.putExtra("serviceFee", String.valueOf(productList.get(position).serviceFee));
                                intent.putExtra("serviceFeeSuccess", String.valueOf(productList.get(position).serviceFeeSuccess));
                                intent.putExtra("serviceFeeLeft", String.valueOf(productList.get(position).serviceFeeLeft));
                                intent.putExtra("oneMoneyFee", String.valueOf(productList.get(position).oneMoneyFee));
                                intent.putExtra("moneyFee", String.valueOf(productList.get(position).moneyFee));
                                intent.putExtra("moneyFeeSuccess", String.valueOf(productList.get(position).moneyFeeSuccess));
                                intent.putExtra("moneyFeeLeft", String.valueOf(productList.get(position).moneyFeeLeft));
                                startActivityForResult(intent, codeBalance);
                                break;
                            case R.id.btnSeller_Product_ReEdit: //从新编辑
                                reeditProduct(true);
                                break;
                            case R.id.btnSeller_Product_Kf://客服
                                // The chat is opened through the `mqqwpa` URI only when the QQ
                                // package is installed. Otherwise a toast is shown and nothing
                                // starts.
                                if (!MyPublic.isPackageInstalled(SellerProductActivity.this, "com.tencent.mobileqq")) {
                                    showToast("未安装有QQ应用！");
                                    break;
                                }
                                intent = new Intent("android.intent.action.VIEW",
                                        Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + productList.get(position).qq + "&version=1"));
                                startActivity(intent);
                                break;
                            case R.id.btnSeller_Product_Close: //关闭
                                closeProduct(true);
                                break;
                            case R.id.btnSeller_Product_Refresh://手动刷新
                                refreshRank(true);
                                break;
                            case R.id.btnSeller_Product_Auto://自动刷新
                                // The item's `serviceReflesh` goes to the dialog as "time". On
                                // confirm the dialog returns its choice as "sel", which
                                // `onActivityResult` passes to `setAutoRefresh`.
                                String refreshCost = String.valueOf(productList.get(position).serviceReflesh);
                                intent = new Intent(SellerProductActivity.this, AutoRefreshDlgActivity.class);
                                intent.putExtra("time", refreshCost);
                                startActivityForResult(intent, codeAutoRefresh);
                                break;
                            case R.id.btnSeller_Product_OnSale://上架商品
                                intent = new Intent(SellerProductActivity.this, ProductOnSaleActivity.class);
                                intent.putExtra("proId", proId);
                                intent.putExtra("title", productList.get(position).title);
                                intent.putExtra("proPic", productList.get(position).picUrlTh);
                                intent.putExtra("price", String.valueOf(productList.get(position).price));
                                intent.putExtra("actPrice", String.valueOf(productList.get(position).actPrice));
                                intent.putExtra("discount", String.valueOf(productList.get(position).discount));
                                intent.putExtra("addTime", productList.get(position).addTime);
                                intent.putExtra("kind", String.valueOf(productList.get(position).proPushStyle));
                                intent.putExtra("count", String.valueOf(productList.get(position).count));
                                intent.putExtra("reward", String.valueOf(productList.get(position).reward));
                                intent.putExtra("oneServiceFee", String.valueOf(productList.get(position).oneServiceFee));
                                intent.putExtra("serviceFee", String.valueOf(productList.get(position).serviceFee));
                                intent.putExtra("oneMoneyFee", String.valueOf(productList.get(position).oneMoneyFee));
                                intent.putExtra("moneyFee", String.valueOf(productList.get(position).moneyFee));
                                startActivityForResult(intent, codeOnSale);
                                break;
                            case R.id.btnSeller_Product_OffSale://下架商品
                                setProductOnSale(true, false);
                                break;
                            case R.id.btnSeller_Product_ReSale://重新上架
                                setProductOnSale(true, true);
                                break;
                            case R.id.btnSeller_Product_StopAuto://停止自动刷排位
                                // Stopping skips the confirm dialog and sends the row's
                                // `refleshTimeRate` as `pTime` at once.
                                stopAutoRefresh(productList.get(position).refleshTimeRate);
                                break;
                        }
                    }
                });
                recyclerView.setAdapter(productAdapter);
                // Only a first load or a refresh returns the layout to state 0.
                refreshLayout.setState(0);
            } else {
                productAdapter.notifyDataSetChanged();
            }
            if (from == 0) {
                refreshLayout.finishRefresh();
            } else {
                refreshLayout.finishLoadMore();
            }
        } catch (Exception err) {
            // Parse failures are only logged. Rows added before the failure stay in `productList`.
            Logger.error(tag, err.toString());
        }
    }

    /**
     * Clearing `app.sellerProductReload` stops `onResume` from starting a second reload. The current
     * `statusFilter` and `productType` are kept, and paging restarts at 1 with a new list.
     */
    private void reloadProducts(boolean isFirst) {
        app.sellerProductReload = false;
        loadProducts(1, statusFilter, productType, 0, isFirst);
    }

    private void initLayout() {

    }

    /**
     * Wires the back button, the three type tabs and the five status tabs. It also sets the
     * starting highlighted views to the first type tab and the second status tab, matching the
     * field defaults. It must run before `onCreate` clicks a tab, because the click listeners read
     * these fields.
     */
    private void bindViews() {
        try {
            ConstraintLayout clBack = findViewById(R.id.clSeller_Product_Back);
            clBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            tkTab = findViewById(R.id.clSeller_Product_Tk);
            tkTab.setOnClickListener(new ProductTypeClickListener());
            mkTab = findViewById(R.id.clSeller_Product_Mk);
            mkTab.setOnClickListener(new ProductTypeClickListener());
            mfTab = findViewById(R.id.clSeller_Product_Mf);
            mfTab.setOnClickListener(new ProductTypeClickListener());

            tkIndicator = findViewById(R.id.clSeller_Product_Tk_Cur);
            selectedTabIndicator = tkIndicator;
            mkIndicator = findViewById(R.id.clSeller_Product_Mk_Cur);
            mfIndicator = findViewById(R.id.clSeller_Product_Mf_Cur);

            statusTab0 = findViewById(R.id.tvSeller_Product_Status0);
            statusTab0.setOnClickListener(new StatusClickListener());
            statusTab1 = findViewById(R.id.tvSeller_Product_Status1);
            statusTab1.setOnClickListener(new StatusClickListener());
            statusTab2 = findViewById(R.id.tvSeller_Product_Status2);
            statusTab2.setOnClickListener(new StatusClickListener());
            statusTab3 = findViewById(R.id.tvSeller_Product_Status3);
            statusTab3.setOnClickListener(new StatusClickListener());
            statusTab4 = findViewById(R.id.tvSeller_Product_Status4);
            statusTab4.setOnClickListener(new StatusClickListener());
            selectedStatusView = statusTab1;
        } catch (Exception err) {
            Logger.error(tag, err.toString());
        }
    }

    /**
     * Example: after page 2 has been requested this asks for page 3 with `from` 1, so the rows are
     * appended.
     */
    private void loadNextPage() {
        loadProducts(pageIndex + 1, statusFilter, productType, 1, false);
    }

    /**
     * Setting `app.sellerProductReload` makes `onResume` reload the list when the user comes back
     * from login. Setting `MyPublic.debugEnabled` stops the token checks here and in `onResume`
     * from redirecting again. Errors are only logged.
     */
    private void gotoLogin() {
        try {
            MyPublic.debugEnabled = true;
            app.sellerProductReload = true;
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, app.getLoginRequestCode());
        } catch (Exception err) {
            Logger.error(tag, err.toString());
        }
    }

    /**
     * The retry button inside state view 3 reloads page 1 with the first-load path.
     * `setOnClickListener` replaces any earlier listener, so repeated calls do not stack reloads.
     */
    private void showErrorRetry() {
        View retryView = refreshLayout.getStateView(3);
        View btnRetry = retryView.findViewById(R.id.error_refresh);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadProducts(true);
            }
        });
    }

    /**
     * Clears the old indicator, maps the tapped tab to type "0", "1" or "2", paints the new
     * indicator red and reloads from page 1. `statusFilter` is kept, so the status tab stays
     * selected across type changes. An unmatched id keeps the old type and repaints the old
     * indicator.
     */
    class ProductTypeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            selectedTabIndicator.setBackgroundColor(Color.TRANSPARENT);
            switch (view.getId()) {
                case R.id.clSeller_Product_Tk:
                    productType = "0";
                    selectedTabIndicator = tkIndicator;
                    break;
                case R.id.clSeller_Product_Mk:
                    productType = "1";
                    selectedTabIndicator = mkIndicator;
                    break;
                case R.id.clSeller_Product_Mf:
                    productType = "2";
                    selectedTabIndicator = mfIndicator;
                    break;
            }
            selectedTabIndicator.setBackgroundColor(Color.parseColor("#f90c0c"));
            reloadProducts(true);
        }
    }


    /**
     * Greys the old status tab, maps the tapped one to filter "0" to "4", highlights it and
     * reloads from page 1 with the current `productType`.
     */
    class StatusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            selectedStatusView.setTextColor(Color.parseColor("#6c6c6c"));
            switch (v.getId()) {
                case R.id.tvSeller_Product_Status0:
                    statusFilter = "0";
                    selectedStatusView = statusTab0;
                    break;
                case R.id.tvSeller_Product_Status1:
                    statusFilter = "1";
                    selectedStatusView = statusTab1;
                    break;
                case R.id.tvSeller_Product_Status2:
                    statusFilter = "2";
                    selectedStatusView = statusTab2;
                    break;
                case R.id.tvSeller_Product_Status3:
                    statusFilter = "3";
                    selectedStatusView = statusTab3;
                    break;
                case R.id.tvSeller_Product_Status4:
                    statusFilter = "4";
                    selectedStatusView = statusTab4;
                    break;
            }
            selectedStatusView.setTextColor(Color.parseColor("#f90c0c"));
            reloadProducts(true);
        }
    }

    /**
     * The fallback text depends on direction. If the reply does not parse, `code` stays 0 and only
     * that text is shown. With `Code` 1 the selected row's `isOnSale` is set to match. For
     * example, a successful off-sale sets it to 0, and the row is redrawn.
     */
    protected void handleOnSaleResult(String result, boolean isOnSale) {
        int code = 0;
        String info = "上架商品失败！";
        if (!isOnSale) {
            info = "下架商品失败！";
        }
        try {
            JSONObject obj = new JSONObject(result);
            code = obj.getInt("Code");
            info = obj.getString("Info");
        } catch (Exception err) {
        }
        showToast(info);
        if (code == 1) {
            productList.get(selectedPosition).isOnSale = isOnSale ? 1 : 0;
            productAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs in two phases. With `showPrompt` it stores the direction and opens the confirm dialog
     * under `codeSetOnSale`. After a confirm (result 1), `onActivityResult` calls it again without
     * the prompt to post. Both directions send the same action with only the token and product id,
     * and the stored direction is used when the reply is handled.
     */
    protected void setProductOnSale(boolean showPrompt, boolean isOnSale) {
        try {
            pendingOnSale = isOnSale;
            String tip = "上架商品";
            if (!isOnSale) {
                tip = "下架商品";
            }
            if (showPrompt) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("msg", "确定" + tip + "吗？");
                startActivityForResult(intent, codeSetOnSale);
            } else {
                String proId;
                proId = productList.get(selectedPosition).proId;
                final String postStr = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pProID=" + proId;
                showLoading("正在" + tip + "..");
                new Thread(new Runnable() {
                    public void run() {
                        String result = app.postRequest("getdataseller?action=ProOnSale", postStr);
                        Message msg = handler.obtainMessage();
                        msg.what = codeSetOnSale;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        } catch (Exception err) {
            Logger.error(tag, err.toString());
        }
    }

    /**
     * Uses the same two-phase confirm-then-send pattern as `setProductOnSale`. A `Code` of 1 in
     * the reply removes the row in `handleCloseResult`.
     */
    protected void closeProduct(boolean showPrompt) {
        try {
            if (showPrompt) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("msg", "确定关闭商品吗？");
                startActivityForResult(intent, codeClose);
            } else {
                String proId;
                proId = productList.get(selectedPosition).proId;
                final String postStr = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pProID=" + proId;
                showLoading("正在关闭商品..");
                new Thread(new Runnable() {
                    public void run() {
                        String result = app.postRequest("getdataseller?action=ProClose", postStr);
                        Message msg = handler.obtainMessage();
                        msg.what = codeClose;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        } catch (Exception err) {
            Logger.error(tag, err.toString());
        }
    }

    /**
     * The prompt shows the selected row's `serviceReflesh` cost. After the user confirms, the
     * request posts and the reply only produces a toast.
     */
    protected void refreshRank(boolean showPrompt) {
        try {
            if (showPrompt) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("msg", "每刷新排前一次消耗【" + productList.get(selectedPosition).serviceReflesh + "】积分.");
                intent.putExtra("ok", "立即刷新");
                startActivityForResult(intent, codeRefreshRank);
            } else {
                String proId;
                proId = productList.get(selectedPosition).proId;
                final String postStr = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pProID=" + proId;
                showLoading("正在刷新排位中..");
                new Thread(new Runnable() {
                    public void run() {
                        String result = app.postRequest("getdataseller?action=ProReflesh", postStr);
                        Message msg = handler.obtainMessage();
                        msg.what = codeRefreshRank;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        } catch (Exception err) {
            Logger.error(tag, err.toString());
        }
    }

    /**
     * If the reply does not parse, `code` stays 0, the fallback text is shown and the row is kept.
     */
    protected void handleCloseResult(String result) {
        int code = 0;
        String info = "关闭商品失败！";
        try {
            JSONObject obj = new JSONObject(result);
            code = obj.getInt("Code");
            info = obj.getString("Info");
        } catch (Exception err) {
        }
        showToast(info);
        if (code == 1) {
            // The row is removed from the list before the adapter is notified, so the adapter's
            // count already matches. `notifyItemRangeChanged` rebinds every later row so their
            // positions shift down. For example, removing row 2 of 5 rebinds rows 2 to 4.
            productList.remove(selectedPosition);
            productAdapter.notifyItemRemoved(selectedPosition);
            productAdapter.notifyItemRangeChanged(selectedPosition, productAdapter.getItemCount());
        }
    }

    /**
     * The reply comes back as `codeReedit` and is handled by `handleReeditResult`, which
     * reloads the whole list from page 1.
     */
    protected void reeditProduct(boolean showPrompt) {
        try {
            if (showPrompt) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("msg", "确定重新编辑宝贝？");
                startActivityForResult(intent, codeReedit);
            } else {
                String proId;
                proId = productList.get(selectedPosition).proId;
                final String postStr = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pProID=" + proId;
                showLoading("正在处理中..");
                new Thread(new Runnable() {
                    public void run() {
                        String result = app.postRequest("getdataseller?action=ProAddNew", postStr);
                        Message msg = handler.obtainMessage();
                        msg.what = codeReedit;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        } catch (Exception err) {
            Logger.error(tag, err.toString());
        }
    }

    /**
     * `Code` is read but not used. A missing or non-integer `Code` throws before `Info` is read,
     * so the fallback text is shown instead.
     */
    protected void handleRefreshResult(String result) {
        String info = "刷新排位失败！";
        try {
            JSONObject obj = new JSONObject(result);
            obj.getInt("Code");
            info = obj.getString("Info");
        } catch (Exception err) {
        }
        showToast(info);
    }

    /**
     * `time` is the "sel" value from the auto-refresh dialog. It is sent as `pTime` with the
     * selected row's product id, and the reply comes back as `codeAutoRefresh`.
     */
    protected void setAutoRefresh(String time) {
        try {
            String proId = productList.get(selectedPosition).proId;
            final String postStr = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pProID=" + proId + "&pTime=" + time;
            showLoading("正在设置自动中..");
            new Thread(new Runnable() {
                public void run() {
                    String result = app.postRequest("getdataseller?action=ProRefleshSet", postStr);
                    Message msg = handler.obtainMessage();
                    msg.what = codeAutoRefresh;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }).start();
        } catch (Exception err) {
            Logger.error(tag, err.toString());
        }
    }

    /**
     * Success sets the row's `refleshTimeOk` to "1" and rebinds from that row on. Any missing
     * field or parse error shows the fixed failure toast instead of `Info`.
     */
    protected void handleAutoRefreshResult(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            int code = obj.getInt("Code");
            String info = obj.getString("Info");
            showToast(info);
            if (code == 1) {
                productList.get(selectedPosition).refleshTimeOk = "1";
                productAdapter.notifyItemRangeChanged(selectedPosition, productAdapter.getItemCount());
            }
        } catch (Exception err) {
            showToast("自动刷新排位失败！");
        }
    }

    /**
     * Posts to the same action as `setAutoRefresh`, but the reply is tagged `codeStopAuto` so that
     * `handleStopAutoResult` handles it.
     */
    protected void stopAutoRefresh(String time) {
        try {
            String proId = productList.get(selectedPosition).proId;
            final String postStr = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pProID=" + proId + "&pTime=" + time;
            showLoading("正在停止中..");
            new Thread(new Runnable() {
                public void run() {
                    String result = app.postRequest("getdataseller?action=ProRefleshSet", postStr);
                    Message msg = handler.obtainMessage();
                    msg.what = codeStopAuto;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }).start();
        } catch (Exception err) {
            Logger.error(tag, err.toString());
        }
    }

    /**
     * Success sets `refleshTimeOk` back to "0" and redraws the whole list. Any parse error shows
     * the fixed stop-failure toast.
     */
    protected void handleStopAutoResult(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            int code = obj.getInt("Code");
            String info = obj.getString("Info");
            showToast(info);
            if (code == 1) {
                productList.get(selectedPosition).refleshTimeOk = "0";
                productAdapter.notifyDataSetChanged();
            }
        } catch (Exception err) {
            showToast("停止自动刷新失败！");
        }
    }

    /**
     * `Code` only acts as a presence check before `Info` is read. The list reloads whether the
     * server reports success or not.
     */
    protected void handleReeditResult(String result) {
        String info = "刷新排位失败！";
        try {
            JSONObject obj = new JSONObject(result);
            obj.getInt("Code");
            info = obj.getString("Info");
        } catch (Exception err) {
        }

        showToast(info);
        reloadProducts(true); //重新加载商品
    }


    /**
     * A result code of 1 means the dialog or screen was confirmed. Any other code leaves
     * everything unchanged. Exceptions are swallowed. For example, null `data` on the auto-refresh
     * or on-sale branch ends the method silently. The login request code has no branch here, and
     * `onResume` handles the return from login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == codeClose) {//关闭商品
                if (resultCode == 1) {
                    closeProduct(false);
                }
            } else if (requestCode == codeRefreshRank) { //等待排位刷新
                if (resultCode == 1) {
                    refreshRank(false);
                }
            } else if (requestCode == codeAutoRefresh) { //自动排位刷新
                if (resultCode == 1) {
                    String time = data.getStringExtra("sel");
                    setAutoRefresh(time);
                }
            } else if (requestCode == codeReedit) {
                if (resultCode == 1) {
                    reeditProduct(false);
                }
            } else if (requestCode == codeSetOnSale) {
                if (resultCode == 1) {
                    setProductOnSale(false, pendingOnSale);
                }
            } else if (requestCode == codeOnSale) {
                if (resultCode == 1) {
                    String check = data.getStringExtra("check");
                    // With status filter "1" on screen, a product just put on sale no longer fits
                    // that filter, so its row is removed. Under any other filter it is updated in
                    // place, and `serProductCheck` comes from the returned "check" extra. A
                    // non-numeric value throws there and is swallowed.
                    if (statusFilter.equals("1")) {
                        productList.remove(selectedPosition);
                        productAdapter.notifyItemRemoved(selectedPosition);
                        productAdapter.notifyItemRangeChanged(selectedPosition, productAdapter.getItemCount());
                    } else {
                        productList.get(selectedPosition).status = "1";
                        productList.get(selectedPosition).isOnSale = 1;
                        productList.get(selectedPosition).serProductCheck = Integer.valueOf(check);
                        productAdapter.notifyDataSetChanged();
                    }
                }
            } else if (requestCode == codeBalance) {
                if (resultCode == 1) {
                    // After a successful balance the row is marked status "2" and cleared, with a
                    // clear time formatted from the device clock in its default time zone. The row
                    // and all later rows are rebound.
                    productList.get(selectedPosition).status = "2";
                    productList.get(selectedPosition).isProCleared = 1;
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateString = formatter.format(new Date(System.currentTimeMillis()));
                    productList.get(selectedPosition).proClearTime = dateString;
                    productAdapter.notifyItemRangeChanged(selectedPosition, productAdapter.getItemCount());
                }
            }
        } catch (Exception err) {
        }
    }

    /**
     * The order matters. `productType` and `bindViews` must be set before the tab click at the
     * end, and `refreshLayout` must be found before that click, because the click calls
     * `loadProducts`, which uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_product);
        initLayout();

        // `app.sellerProductType` supplies the initial product type. "0" and "1" pick the first two tabs. Any
        // other value, including an unknown one, selects the third.
        productType = app.sellerProductType;
        bindViews();
        refreshLayout = findViewById(R.id.prlSeller_Product_List);
        refreshLayout.setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                // Both pull actions wait one second before loading. A pull refresh passes
                // `isFirst` false, so it does not set the first-load state, yet `from` 0 still
                // rebuilds the adapter.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadProducts(false);
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextPage();
                    }
                }, 1000);
            }
        });

        // Created in `onCreate` on the main thread, so `handleMessage` runs there and may touch
        // views. Every sender puts the `postRequest` result in `obj`. `hideLoading` runs for every
        // reply, list loads included.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String result = msg.obj.toString();
                hideLoading();
                switch (msg.what) {
                    case codeList:
                        Bundle b = msg.getData();
                        // Reverses the string encoding done in `loadProducts`: "1" means a first
                        // load, anything else means false.
                        int from = Integer.parseInt(b.getString("from"));
                        boolean isFirst = Integer.parseInt(b.getString("isFirst")) == 1;
                        parseProductList(result, from, isFirst);
                        break;
                    case codeClose:
                        handleCloseResult(result);
                        break;
                    case codeRefreshRank: //等待排位刷新
                        handleRefreshResult(result);
                        break;
                    case codeReedit:
                        handleReeditResult(result);
                        break;
                    case codeAutoRefresh: //自动排位刷新
                        handleAutoRefreshResult(result);
                        break;
                    case codeStopAuto: //停止自动排位刷新
                        handleStopAutoResult(result);
                        break;
                    case codeSetOnSale:
                        // Uses the direction stored when the on-sale or off-sale prompt was
                        // opened.
                        handleOnSaleResult(result, pendingOnSale);
                        break;
                }
            }
        };

        // Clicking the starting tab runs its listener, which highlights it and starts the first
        // load through `reloadProducts`. Any type other than "0" or "1" selects the third tab.
        if (productType.equals("0")) {
            tkTab.performClick();
        } else if (productType.equals("1")) {
            mkTab.performClick();
        } else {
            mfTab.performClick();
        }

    }

    /**
     * There are three cases. An empty token outside debug mode goes to login. A present token with
     * `app.sellerProductReload` set re-selects the tab, which reloads the list. Otherwise nothing happens.
     * `reloadProducts` clears `app.sellerProductReload`, so the load already started in `onCreate` is not
     * repeated on the first resume. `gotoLogin` sets it, so the list reloads on return from login.
     */
    @Override
    protected void onResume() {
        try {
            if (TextUtils.isEmpty(app.getUserToken()) && !MyPublic.debugEnabled) {
                gotoLogin();
            } else if (!TextUtils.isEmpty(app.getUserToken())) {
                if (app.sellerProductReload) {
                    productType = app.sellerProductType;
                    if (productType.equals("0")) {
                        tkTab.performClick();
                    } else if (productType.equals("1")) {
                        mkTab.performClick();
                    } else {
                        mfTab.performClick();
                    }
                }
            }
        } catch (Exception err) {
            showToast(err.toString());
            Logger.error(tag, err.toString());
        }
        super.onResume();
    }
}
