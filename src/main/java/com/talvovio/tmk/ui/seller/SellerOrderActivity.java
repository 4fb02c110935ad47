/*
 * Seller order screen that pages through the user's orders, filtered by one of three kind tabs and
 * one of five status tabs, and lets the seller act on single orders. A tab click or pull gesture
 * calls reloadOrders or loadNextPage, which call loadOrders; loadOrders posts the request on a
 * worker thread and sends the JSON reply to handler, whose codeList case passes it to
 * handleOrderList to fill orders and bind SellerOrderAdapter. Row taps record selectedPosition
 * first. Close and rebate then go through a DialogActivity confirmation and onActivityResult
 * before their request threads reply through handler, and those results edit orders at that index.
 * A background CountdownRunnable lowers each order's remaining seconds once a second and posts to
 * countdownHandler, which redraws the countdowns, so orders is shared by the UI thread and that
 * thread.
 */
package com.talvovio.tmk.ui.seller;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovio.tmk.MyPublic;
import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.SellerOrderAdapter;
import com.talvovio.tmk.model.OrderItem;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.Logger;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.libs.RefreshListener;
import com.talvovio.tmk.ui.CategoryActivity;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.MainActivity;
import com.talvovio.tmk.ui.MyActivity;
import com.talvovio.tmk.ui.ProductDtlActivity;
import com.talvovio.tmk.ui.car.ShopCarActivity;
import com.talvovio.tmk.ui.order.ExtendDoActivity;
import com.talvovio.tmk.ui.order.ExtendReportActivity;
import com.talvovio.tmk.ui.order.ExtendReqActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the current filter (kindCode, statusCode), the page reached, the loaded orders and the
 * tapped row as shared state for the tab listeners, request threads, handlers and result callbacks
 * below.
 */
public class SellerOrderActivity extends BaseActivity {
    //Views
    private ConstraintLayout navKindTk,navKindTkCur,navKindMk,navKindMkCur,navKindMf,navKindMfCur,currentKindIndicator;
    /**
     * Each status tab maps to the status code "0" to "4" with the same digit; currentStatusTab is
     * the highlighted one and is coloured grey again when another tab is picked.
     */
    private TextView statusTab0, statusTab1, statusTab2, statusTab3, statusTab4,currentStatusTab;
    /**
     * Looked up again by handleOrderList each time a page arrives, not only here.
     */
    private RecyclerView orderList;
    /**
     * Replaced by a new adapter on every first load or reload; a load-more page only notifies the
     * existing one.
     */
    private SellerOrderAdapter orderAdapter;
    /**
     * The states used here are 1 while the first page loads, 0 once rows are bound and 3 for the
     * error view whose retry button is wired by bindErrorRetry.
     */
    private PullRefreshLayout refreshLayout;
    /**
     * Shows the cart count from app; refreshed in bindViews and again on every onResume.
     */
    private TextView cartBadge;

    //Class Variables
    private long lastTime = 0L;
    /**
     * The Message.what values for list, product lookup, close and rebate. codeRebate is also the
     * rebate dialog request code.
     */
    private final int codeList=1,codeProduct=2,codeClose=3,codeRebate=4;
    /**
     * Null until the first successful page; a reload assigns a new list, and a load-more appends
     * to the current one, so the adapter and the countdown thread keep seeing that same list until
     * the next reload.
     */
    private List<OrderItem> orders;
    /**
     * "0" selects the Tk endpoints and fields; "1" and "2" select the Fl endpoints and differ only
     * in the pStyle value sent, 1 or 4.
     */
    private String kindCode = "0";
    /**
     * Sent as the status parameter; the same digit as the selected status tab.
     */
    private String statusCode = "1";
    /**
     * pageIndex is the last page requested, and loadNextPage asks for one more. selectedPosition
     * is the index into orders of the last tapped row, read later by every result handler.
     */
    private int pageIndex = 1, selectedPosition;
    /**
     * Receives countdown ticks from the worker thread and refreshes the adapter on the UI thread.
     */
    private Handler countdownHandler;
    /**
     * Created once, when the first page binds an adapter, and stopped in onDestroy.
     */
    private CountdownRunnable countdownTask;

    //Methods
    private void initLayout() {
    }

    /**
     * Looks up the views and attaches click listeners. Any exception is only logged, and the views
     * after the failing one stay null.
     */
    private void bindViews() {
        try {
            //初始Top红点
            cartBadge = (TextView) findViewById(R.id.tvCat_Hint);
            // The badge shows only for a positive count; zero or less hides it but keeps its space
            // (INVISIBLE, not GONE).
            if (app.getCartCount() > 0) {
                cartBadge.setText(Integer.toString(app.getCartCount()));
                cartBadge.setVisibility(View.VISIBLE);
            } else
                cartBadge.setVisibility(View.INVISIBLE);

            //初始化导航1
            navKindTk = (ConstraintLayout) findViewById(R.id.clSeller_Order_Nav_Kind_Tk);
            // The three kind tabs share one behaviour; KindTabListener tells them apart by view
            // id.
            navKindTk.setOnClickListener(new KindTabListener());
            navKindMk = (ConstraintLayout) findViewById(R.id.clSeller_Order_Nav_Kind_Mk);
            navKindMk.setOnClickListener(new KindTabListener());
            navKindMf = (ConstraintLayout) findViewById(R.id.clSeller_Order_Nav_Kind_Mf);
            navKindMf.setOnClickListener(new KindTabListener());
            navKindTkCur = (ConstraintLayout) findViewById(R.id.clSeller_Order_Nav_Kind_Tk_Cur);
            // Must be set before the first tab click, because KindTabListener clears the
            // background of the current indicator before moving it.
            currentKindIndicator = navKindTkCur;
            navKindMkCur = (ConstraintLayout) findViewById(R.id.clSeller_Order_Nav_Kind_Mk_Cur);
            navKindMfCur = (ConstraintLayout) findViewById(R.id.clSeller_Order_Nav_Kind_Mf_Cur);

            //初始化导航2
            statusTab0 = (TextView) findViewById(R.id.tvSeller_Order_Nav_Status0);
            statusTab0.setOnClickListener(new StatusTabListener());
            statusTab1 = (TextView) findViewById(R.id.tvSeller_Order_Nav_Status1);
            statusTab1.setOnClickListener(new StatusTabListener());
            statusTab2 = (TextView) findViewById(R.id.tvSeller_Order_Nav_Status2);
            statusTab2.setOnClickListener(new StatusTabListener());
            statusTab3 = (TextView) findViewById(R.id.tvSeller_Order_Nav_Status3);
            statusTab3.setOnClickListener(new StatusTabListener());
            statusTab4 = (TextView) findViewById(R.id.tvSeller_Order_Nav_Status4);
            statusTab4.setOnClickListener(new StatusTabListener());
            // Starts on the second tab to match the initial statusCode "1".
            currentStatusTab = statusTab1;

            //初始化底部导航
            ((ConstraintLayout) findViewById(R.id.clOrder_Bottom_Nav_Home))
                    .setOnClickListener(new BottomNavListener());
            ((ConstraintLayout) findViewById(R.id.clOrder_Bottom_Nav_Fl))
                    .setOnClickListener(new BottomNavListener());
            ((ConstraintLayout) findViewById(R.id.clOrder_Bottom_Nav_Car))
                    .setOnClickListener(new BottomNavListener());
            ((ConstraintLayout) findViewById(R.id.clOrder_Bottom_Nav_My))
                    .setOnClickListener(new BottomNavListener());
        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
        }
    }

    /**
     * Sends one page request for the given status and kind on a worker thread; the result comes
     * back as codeList on handler. from is 0 for reload or 1 for next page. isFirst shows the
     * loading state first and forces the adapter to be rebuilt.
     */
    private void loadOrders(int pageIndex, String statusCode, String kindCode, int from, boolean isFirst) {
        // Checks in order: no token opens login, no network shows the error view, otherwise the
        // request runs.
        try {
            // With no token no request is sent; openLogin also arms sellerOrderReload so the list
            // loads after login.
            if (TextUtils.isEmpty(app.getUserToken()))
                openLogin();
            else if (!isNetworkAvailable(this)) {
                showToast("网络连接失败，请检查网络！");
                // Ends the pull that asked for this page and offers the retry view.
                if (from == 0)
                    refreshLayout.finishRefresh();
                else
                    refreshLayout.finishLoadMore();
                // Switches to the error view; its retry button does a full reload with the loading
                // state.
                refreshLayout.setState(3);
                bindErrorRetry();
            } else {
                // Only first loads show the loading state; a pull-to-refresh relies on the pull
                // indicator instead.
                if (isFirst)
                    //设置加载状态
                    refreshLayout.setState(1);

                //获取数据，第一个参数为接口地址，第二个为请求参数
                this.pageIndex = pageIndex;
                // pageIndex and statusCode are saved before the reply comes back so loadNextPage
                // can continue from them; the kindCode argument only picks the endpoint, and
                // handleOrderList reads the kindCode field.
                this.statusCode = statusCode;
                String u;
                // Kind "0" uses GetOrderTk; both other kinds share GetOrderFl and are told apart
                // by pStyle.
                if (kindCode.equals("0"))
                    u = "getdataseller?" + "action=GetOrderTk";
                else
                    u = "getdataseller?" + "action=GetOrderFl";

                String d;
                // The token is URL-encoded; the other values are digits. For kind "1", page 2 and
                // status "1" the body is
                // "&token=<encoded>&pageIndex=2&pageSize=30&status=1&pStyle=1", and kind "0" adds
                // no pStyle.
                String m = "&token=" + TextUtil.encodeUrl(app.getUserToken());
                d = m + "&pageIndex=" + pageIndex + "&pageSize=30" + "&status="
                        + statusCode;
                if (kindCode.equals("1"))
                    d += "&pStyle=1";
                else if (kindCode.equals("2"))
                    d += "&pStyle=4";
                // Checks the network again just before starting the thread; if it fails here, the
                // error view is shown without finishing the pull.
                if (isNetworkAvailable(this)) {
                    // Copies into final locals so the anonymous Runnable can capture them.
                    final String u2 = u;
                    final String d2 = d;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // postRequest blocks, so it runs only on this worker thread; the
                                // reply is handed to the UI thread through handler.
                                String json = app.postRequest(u2, d2);
                                Bundle data = new Bundle();
                                // from and isFirst travel as strings "0"/"1" and are parsed back
                                // in handler's codeList case.
                                data.putString("from", Integer.toString(from));
                                data.putString("isFirst", isFirst ? "1" : "0");
                                //发送的内容
                                Message m = new Message();
                                m.what = codeList;
                                m.obj = json;
                                m.setData(data);
                                // handler was created on the main thread in onCreate, so
                                // handleOrderList runs on the UI thread.
                                handler.sendMessage(m);
                            } catch (Exception ex) {
                                showToast(ex.toString());
                            }
                        }
                    }).start();
                } else {
                    refreshLayout.setState(3);
                    bindErrorRetry();
                }
            }
        } catch (Exception ex) {
            showToast(ex.toString());
            Logger.error(tag, ex.toString());
        }
    }

    /**
     * Turns one page reply into OrderItem rows. A reply is used only when it parses and its Code
     * is 1; any other reply leaves the list and adapter as they were.
     */
    private void handleOrderList(String json, int from, boolean isFirst) {
        try {
            // Stopping the refresh or load-more here also covers responses whose Code is not 1,
            // and parse failures, which never reach the later finishRefresh or finishLoadMore.
            if (from == 0)
                refreshLayout.finishRefresh();
            else
                refreshLayout.finishLoadMore();

            // Any reply whose text contains "token" is taken as a lost session. openLogin sets
            // debugEnabled, so after the first redirect such replies are parsed as normal.
            if (json.contains("token") && !MyPublic.debugEnabled) {
                openLogin();
                return;
            }

            // A reply that is not JSON, or lacks Code or Info, throws here and is only logged.
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("Code");
            JSONArray jsonArray;
            String info = jsonObject.getString("Info");
            // For a Code other than 1 nothing is shown; the pull was already finished above.
            if (code == 1) {
                jsonArray = new JSONArray(jsonObject.getString("InfoList"));
                // A reload starts a new list only now, so the rows shown until then keep theirs.
                if (from == 0)
                    orders = new ArrayList<>();
                // An empty load-more page turns off further loading. An empty reload leaves orders
                // as a new empty list, and the adapter is still rebuilt below.
                if (jsonArray.length() == 0) {
                    if (from == 1)
                        refreshLayout.setCanLoadMore(false);
                } else {
                    // Every field is read with getString, so one missing key aborts the rest of
                    // the page. Rows already added stay in orders, but the adapter is not
                    // notified.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject childToJson = jsonArray.getJSONObject(i);
                        OrderItem orderItem = new OrderItem();
                        orderItem.orderId = childToJson.getString("OrderID");
                        orderItem.buyUserName = childToJson.getString("BuyUserName");
                        orderItem.proId = childToJson.getString("ProID");
                        orderItem.proPushStyle = childToJson.getString("ProPushStyle");
                        orderItem.proTitle = childToJson.getString("ProTitle");
                        orderItem.proUrl = childToJson.getString("ProUrl");
                        orderItem.proPicUrl = childToJson.getString("ProPicUrl");
                        orderItem.proPrice = childToJson.getString("ProPrice");
                        orderItem.actPrice = childToJson.getString("ActPrice");
                        orderItem.discount = childToJson.getString("Discount");
                        orderItem.orderTime = childToJson.getString("OrderTime");
                        orderItem.workTime = childToJson.getString("WorkTime");
                        orderItem.successTime = childToJson.getString("SuccessTime");
                        orderItem.failureTime = childToJson.getString("FailureTime");
                        orderItem.reward = childToJson.getString("Reward");

                        // Tk orders carry requirement, shop WeChat and work picture fields, and
                        // the other kinds carry search fields. Fields not filled for a kind keep
                        // whatever OrderItem starts them with.
                        if (kindCode.equals("0")) { //Taoke
                            orderItem.requirementList = childToJson.getString("RequirementList");
                            // These two keys are optional; when either is missing, the fields not
                            // yet set keep their defaults and the row is still added.
                            try {
                                orderItem.requirementStyle = childToJson.getString("RequirementStyle");
                                orderItem.requirementStatus = childToJson.getString("RequirementStatus");
                            } catch (Exception ex) {
                            }
                            orderItem.shopWeixin = childToJson.getString("ShopWeixin");
                            orderItem.workPics = childToJson.getString("WorkPics");
                            orderItem.workPicsTh = childToJson.getString("WorkPicsTh");
                        } else { //Not Taoke
                            orderItem.searchStyle = childToJson.getString("SearchStyle");
                            orderItem.searchInfo = childToJson.getString("SearchInfo");
                        }

                        orderItem.workContent = childToJson.getString("WorkContent");
                        orderItem.status = childToJson.getString("Status");
                        orderItem.leftWorkTime = childToJson.getString("LeftWorkTime");
                        // LeftWorkTime is in seconds and must be an integer string. A value of 90
                        // formats 90000 ms; zero or a negative value leaves the text unset.
                        if (Integer.parseInt(orderItem.leftWorkTime) > 0)
                            orderItem.leftWorkTimeText = TextUtil.formatDuration(childToJson.getLong("LeftWorkTime") * 1000L);
                        orderItem.productId = childToJson.getString("ProductId");
                        orderItem.shopId = childToJson.getString("ShopId");
                        orderItem.shopName = childToJson.getString("ShopName");
                        orderItem.shopStyle = childToJson.getString("ShopStyle");
                        orders.add(orderItem);
                    }
                    // A page with rows turns load-more back on, undoing an earlier end of list.
                    refreshLayout.setCanLoadMore(true);
                }
                orderList = (RecyclerView) findViewById(R.id.rvSeller_Order_List);
                // First loads and reloads need a new adapter because orders is now a different
                // list; a load-more appended to the same list, so notifying is enough.
                if (isFirst || from == 0) {
                    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                    orderList.setLayoutManager(layoutManager);
                    orderAdapter = new SellerOrderAdapter(this, orders, orderList.getHeight());
                    orderAdapter.setListener(new SellerOrderAdapter.SellerOrderListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // Reads the orders field at tap time, so after a reload it indexes the
                            // current list.
                            String oId = orders.get(position).orderId;
                            Intent intent;
                            // Set before any action so the later dialog, report and request
                            // results all apply to this row.
                            selectedPosition = position;
                            switch (view.getId()) {
                                case R.id.imgSeller_Order_ProPic: //goto product detail
                                    intent = new Intent(SellerOrderActivity.this, ProductDtlActivity.class);
                                    intent.putExtra("proID", orders.get(position).proId);
                                    startActivity(intent);
                                    break;
                                // Looks up the product first; handler then opens the execute or
                                // the requirement screen from the reply.
                                case R.id.btnSeller_Order_Tgyq:
                                    fetchProductForExtend(oId, orders.get(position).proId,
                                            orders.get(position).status,
                                            orders.get(position).requirementStatus,
                                            orders.get(position).requirementStyle,
                                            orders.get(position).requirementList);
                                    break;
                                case R.id.btnSeller_Order_Tgbg: //获取图文
                                    intent = new Intent(SellerOrderActivity.this, ExtendReportActivity.class);
                                    intent.putExtra("orderId", oId);
                                    // Status "2" and isSeller "1" are fixed strings for the report
                                    // screen.
                                    intent.putExtra("status", "2");
                                    intent.putExtra("content", orders.get(position).workContent);
                                    intent.putExtra("workPics", orders.get(position).workPics);
                                    intent.putExtra("workPicsTh", orders.get(position).workPicsTh);
                                    intent.putExtra("isSeller", "1");
                                    // The edited report comes back in onActivityResult under the
                                    // same request code and is written into the row at
                                    // selectedPosition.
                                    startActivityForResult(intent, app.getReportRequestCode());
                                    break;
                                case R.id.btnSeller_Order_Pay: //pay for order
                                    // Passing true shows the confirmation first; the request is
                                    // sent only after the dialog returns 1.
                                    rebateOrder(true);
                                    break;
                                case R.id.btnSeller_Order_Close:
                                    closeOrder(true);
                                    break;
                            }
                        }
                    });
                    orderList.setAdapter(orderAdapter);
                    refreshLayout.setState(0);

                    // 在这里做 INIT CountDown
                    if (countdownTask==null) {
                        // Only one countdown thread per activity; later reloads reuse it, and it
                        // reads whichever list orders holds.
                        countdownTask = new CountdownRunnable();
                        new Thread(countdownTask).start();
                    }
                } else
                    orderAdapter.notifyDataSetChanged();
                // Finishes the pull a second time; the first call at the top already covered every
                // outcome.
                if (from == 0)
                    refreshLayout.finishRefresh();
                else
                    refreshLayout.finishLoadMore();

            }
        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
        }
    }

    /**
     * Looks up the product for an order on a worker thread and posts codeProduct with the details.
     * arg1 carries requirementStyle and arg2 carries the order status.
     */
    private void fetchProductForExtend(final String orderId, final String proId,
                                       final String status, final String requirementStatus,
                                       final String requirementStyle, final String requirementList) {
        // Failures anywhere, in the request, parsing or the missing requirementStyle, are
        // swallowed, so a tap with no reply simply does nothing.
        try {
            // proId goes into the query string as is, and the body is empty.
            final String u = "getdata?action=GetProduct&pProId=" + proId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String json = app.postRequest(u, "");
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int code = jsonObject.getInt("Code");
                        String info = jsonObject.getString("Info");
                        // org.json returns "null" for a JSON null value, so an order whose product
                        // no longer exists sends no message.
                        if (code == 1 && !"null".equals(jsonObject.getString("InfoObj"))) {
                            JSONObject jsonObj = new JSONObject(jsonObject.getString("InfoObj"));
                            Bundle data = new Bundle();
                            data.putString("orderId", orderId);
                            data.putString("proId", jsonObj.getString("ProductId"));
                            data.putString("proTitle", jsonObj.getString("Title"));
                            data.putString("proDesc", jsonObj.getString("Description"));
                            // The product link is built from a fixed storefront address plus
                            // proId, not taken from the reply.
                            data.putString("proUrl", "http://m.storefront.example/" + proId);
                            data.putString("proImgUrl", jsonObj.getString("PicUrl"));
                            data.putString("tgyq", requirementList);
                            data.putString("tgyqs", requirementStatus);
                            Message msg = handler.obtainMessage();
                            msg.what = codeProduct;
                            // requirementStyle and status must be integer strings; otherwise
                            // valueOf throws and no message is sent.
                            msg.arg1 = Integer.valueOf(requirementStyle);
                            msg.arg2 = Integer.valueOf(status);
                            msg.setData(data);
                            handler.sendMessage(msg);
                        }
                    } catch (Exception ex) {
                    }
                }
            }).start();
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the server's reply for the close request and, on success, drops the row at
     * selectedPosition.
     */
    private void handleCloseResult(String sRet) {
        // Hides the loading dialog shown by closeOrder whether or not the reply parses.
        hideLoading();
        String info;
        // Starts at 0 so a reply that cannot be parsed shows the failure text and leaves the list
        // unchanged.
        int code = 0;
        try {
            JSONObject jsonObject = new JSONObject(sRet);
            code = jsonObject.getInt("Code");
            info = jsonObject.getString("Info");
            // On success the fixed text replaces Info; for any other Code the server's Info is
            // shown as is.
            if (code == 1)
                info = "订单已关闭！";
        } catch (Exception ex) {
            info = "关闭订单失败！";
        }
        Toast.makeText(this, info, Toast.LENGTH_LONG).show();
        if (code == 1){
            // Removing shifts later rows up, so the range change makes them rebind with their new
            // positions.
            orders.remove(selectedPosition);
            orderAdapter.notifyItemRemoved(selectedPosition);
            orderAdapter.notifyItemRangeChanged(selectedPosition, orderAdapter.getItemCount());
        }
    }

    /**
     * Continues the current filter with from 1, so the reply is appended and the adapter is only
     * notified.
     */
    private void loadNextPage() {
        loadOrders(pageIndex + 1, statusCode, kindCode, 1, false);
    }

    /**
     * Starts again from page 1; its reply replaces the list.
     */
    private void reloadOrders(boolean isFirst) {
        // Clearing sellerOrderReload stops onResume from triggering another reload. The reply fills a new
        // list, so handleOrderList must rebuild the adapter on this path (from is 0).
        app.sellerOrderReload = false;
        loadOrders(1, statusCode, kindCode, 0, isFirst);
    }

    /**
     * Opens login and marks the screen so it reloads after login.
     */
    private void openLogin() {
        try {
            // Setting debugEnabled keeps onResume from reopening login while the token is still
            // empty. Setting sellerOrderReload makes onResume reload the current kind once a token exists.
            MyPublic.debugEnabled = true;
            app.sellerOrderReload = true;
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, app.getLoginRequestCode());
        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
        }
    }

    /**
     * The retry view is state 3 of refreshLayout; each call sets its listener again.
     */
    private void bindErrorRetry() {
        refreshLayout.getStateView(3).findViewById(R.id.error_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadOrders(true);
            }
        });
    }

    /**
     * Shows the reply for a rebate or reward payout and, on success, marks the row paid.
     */
    private void handleRebateResult(String sRet) {
        hideLoading();
        String info;
        // The label depends on the tapped row, so the row at selectedPosition must still exist
        // when the reply arrives.
        String pushStyle = orders.get(selectedPosition).proPushStyle;
        String payoutLabel;
        if (pushStyle.equals("0")) //For Reward
            payoutLabel = "发放薪酬";
        else
            payoutLabel = "返现";
        // As in handleCloseResult, 0 makes a parse failure count as failure.
        int code = 0;
        try {
            JSONObject jsonObject = new JSONObject(sRet);
            code = jsonObject.getInt("Code");
            info = jsonObject.getString("Info");
            if (code == 1)
                info = payoutLabel+"成功！";
        } catch (Exception ex) {
            info = payoutLabel+"失败！";
        }
        Toast.makeText(this, info, Toast.LENGTH_LONG).show();
        if (code == 1) {
            // Only the local status changes to "2"; the list is not reloaded, so the row stays
            // even if the current status tab would no longer include it.
            orders.get(selectedPosition).status = "2";
            orderAdapter.notifyItemRangeChanged(selectedPosition, orderAdapter.getItemCount());
        }
    }

    /**
     * Two steps: with openDialog true, a confirmation is shown under getDialogRequestCode. A result of 1 there
     * calls back here with false to send the close request.
     */
    protected void closeOrder(boolean openDialog) {
        // The second step reads selectedPosition, which the row tap set before the dialog opened.
        try {
            if (openDialog) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("msg", "确定要关闭该订单吗？");
                startActivityForResult(intent, app.getDialogRequestCode());
            } else { //OK to close
                // Uses the row tapped before the dialog; if the list was reloaded meanwhile, the
                // index refers to the new list.
                String oId = orders.get(selectedPosition).orderId;
                String sUrl;
                // Kind "0" closes through OrderTkDel, and both other kinds through OrderFlDel.
                if (kindCode.equals("0")) //关闭TK订单
                    sUrl = "getdataseller?action=" + "OrderTkDel";
                else
                    sUrl = "getdataseller?action=" + "OrderFlDel";
                String sData = "&token=" + TextUtil.encodeUrl(app.getUserToken())
                        + "&pOrderId=" + oId;

                // The loading dialog stays up until handleCloseResult hides it.
                showLoading("关闭订单中..");
                final String u = sUrl;
                final String d = sData;
                //发送请求
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The raw reply goes to handler as codeClose even when empty;
                        // handleCloseResult decides success.
                        String res = app.postRequest(u, d);
                        Message msg = handler.obtainMessage();
                        msg.what = codeClose;
                        msg.obj = res;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
        }
    }

    /**
     * Same two-step flow as closeOrder. codeRebate is both the dialog request code and the
     * Message.what of the reply; the two never meet because they travel on different channels.
     */
    protected void rebateOrder(boolean openDialog) {
        // The payout label is computed on both steps: once for the dialog text and once for the
        // loading text.
        try {
            // proPushStyle "0" means a reward payout; any other value means cashback.
            String pushStyle = orders.get(selectedPosition).proPushStyle;
            String payoutLabel;
            if (pushStyle.equals("0")) //For Reward
                payoutLabel = "发放薪酬";
            else
                payoutLabel = "返现";

            if (openDialog) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("msg", "确定要"+payoutLabel+"？");
                // Uses its own request code rather than getDialogRequestCode, so onActivityResult
                // can tell the rebate dialog from the close dialog.
                startActivityForResult(intent, codeRebate);
            } else { //OK to rebate
                String oId = orders.get(selectedPosition).orderId;
                String sUrl;
                // Kind "0" uses OrderTkRebates, and both other kinds use OrderFlRebates.
                if (kindCode.equals("0")) //返现/发放薪酬 TK订单
                    sUrl = "getdataseller?action=" + "OrderTkRebates";
                else
                    sUrl = "getdataseller?action=" + "OrderFlRebates";
                String sData = "&token=" + TextUtil.encodeUrl(app.getUserToken())
                        + "&pOrderId=" + oId;
                showLoading("正在"+payoutLabel+"中..");
                final String u = sUrl;
                final String d = sData;
                //发送请求
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The reply goes back as codeRebate, and handleRebateResult hides the
                        // loading dialog.
                        String res = app.postRequest(u, d);
                        Message msg = handler.obtainMessage();
                        msg.what = codeRebate;
                        msg.obj = res;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch acts only on resultCode 1; any other result, including a cancelled dialog,
        // changes nothing.
        try {
            // A successful login reloads page 1 with the loading state.
            if (requestCode == app.getLoginRequestCode()) { //Login back
                if (resultCode == 1)
                    reloadOrders(true);
            } else if (requestCode == app.getOrderNoRequestCode()) //Edit WorkContent
            {
                if (resultCode == 1) {
                    // The edited work content is stored on the row at selectedPosition.
                    String content = data.getStringExtra("tbOrder");
                    orders.get(selectedPosition).workContent = content;
                }
            } else if (requestCode == app.getReportRequestCode()) //Fetch PicText
            {
                if (resultCode == 1) {
                    String content = data.getStringExtra("content");
                    // The picture lists come back URL-encoded and are decoded before being stored
                    // on the row.
                    String workPics = TextUtil.decodeUrl(data.getStringExtra("workPics")),
                            workPicsTh = TextUtil.decodeUrl(data.getStringExtra("workPicsTh"));
                    orders.get(selectedPosition).workContent = content;
                    orders.get(selectedPosition).workPics = workPics;
                    orders.get(selectedPosition).workPicsTh = workPicsTh;
                }
            } else if (requestCode == app.getDialogRequestCode()) {
                // The close confirmation returned 1, so the close request is sent now.
                if (resultCode == 1)
                    closeOrder(false);
            }
            else if (requestCode == codeRebate) {
                // The rebate confirmation returned 1, so the payout request is sent now.
                if (resultCode == 1)
                    rebateOrder(false);
            }
        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
        }
    }

    //Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_order);
        // initLayout is empty.
        initLayout();
        // The starting kind comes from app.sellerOrderKind. Any value other than "0" or "1" selects kind
        // "2".
        kindCode = app.sellerOrderKind;
        // bindViews must run before the tab click below, because KindTabListener uses the
        // indicators and status tabs it finds.
        bindViews();
        // Found before any load, since loadOrders and handleOrderList drive its states.
        refreshLayout = (PullRefreshLayout) findViewById(R.id.prlSeller_Order_List);
        //绑定刷新和加载监听
        refreshLayout.setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                //下拉刷新
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // reloadOrders also clears sellerOrderReload, so onResume does not reload
                        // again.
                        reloadOrders(false);
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore() {
                //上拉加载
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The appended page ends the load-more through finishLoadMore in
                        // handleOrderList.
                        loadNextPage();
                    }
                }, 1000);
            }
        });

        //Binding Countdowns
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // codeList on this handler is a countdown tick. On handler it is an order page.
                    case codeList:
                        orderAdapter.refreshCountdowns();
                        break;
                }
                super.handleMessage(msg);
            }
        };
        //Orders Handler
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case codeList: //Orders
                        String json = msg.obj.toString();
                        Bundle data = msg.getData();
                        // Turns the "0"/"1" strings from loadOrders back into from and isFirst.
                        int from = Integer.parseInt(data.getString("from")); //0,1
                        boolean isFirst = Integer.parseInt(data.getString("isFirst")) == 1;
                        handleOrderList(json, from, isFirst);
                        break;
                    case codeProduct: //OrderExtendList
                        Bundle productData = msg.getData();
                        // arg1 is the requirementStyle. Style 2 opens the execute screen with the
                        // order, status and product details; any other style opens the requirement
                        // screen with the product and requirement list only.
                        if (msg.arg1==2){ //进入执行页面
                            Intent intent = new Intent(SellerOrderActivity.this, ExtendDoActivity.class);
                            intent.putExtra("orderId", productData.getString("orderId"));
                            // arg2 carries the order status as an int, so it is turned back into a
                            // string extra.
                            intent.putExtra("status", String.valueOf(msg.arg2));
                            intent.putExtra("proId", productData.getString("proId"));
                            intent.putExtra("proTitle", productData.getString("proTitle"));
                            intent.putExtra("proDesc", productData.getString("proDesc"));
                            intent.putExtra("proUrl", productData.getString("proUrl"));
                            intent.putExtra("proImgUrl", productData.getString("proImgUrl"));
                            intent.putExtra("tgyq", productData.getString("tgyq"));
                            intent.putExtra("tgyqs", productData.getString("tgyqs")); //status
                            intent.putExtra("isSeller", "1");
                            startActivity(intent);
                        }else {
                            Intent intent = new Intent(SellerOrderActivity.this, ExtendReqActivity.class);
                            intent.putExtra("proTitle", productData.getString("proTitle"));
                            intent.putExtra("proDesc", productData.getString("proDesc"));
                            intent.putExtra("proUrl", productData.getString("proUrl"));
                            intent.putExtra("proImgUrl", productData.getString("proImgUrl"));
                            intent.putExtra("tgyq", productData.getString("tgyq"));
                            intent.putExtra("isSeller", "1");
                            startActivity(intent);
                        }
                        break;
                    case codeClose: //Close Order
                        handleCloseResult(msg.obj.toString());
                        break;
                    case codeRebate: //Count Rebate / Pay Reward
                        handleRebateResult(msg.obj.toString());
                        break;
                }
            }
        };

        // Clicking the kind tab from code sets kindCode again, moves the indicator, sets the
        // status labels and starts the first load. This must come last, after the handlers exist.
        if (kindCode.equals("0"))
            navKindTk.performClick();
        else if (kindCode.equals("1"))
            navKindMk.performClick();
        else
            navKindMf.performClick();
    }

    @Override
    protected void onDestroy() {
        // Ends the countdown thread, which would otherwise run on after the screen is gone.
        if (countdownTask != null)
            countdownTask.stopped = true;
        // super.onDestroy runs after the stop flag is set; the thread notices the flag within
        // about one second.
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Exceptions are shown and logged, and super.onResume still runs afterwards.
        try {
            // Login opens only when there is no token and debugEnabled is off. Coming back with a
            // token while sellerOrderReload is set reloads the kind from app.sellerOrderKind.
            if ((TextUtils.isEmpty(app.getUserToken())) && (!MyPublic.debugEnabled))
                openLogin();
            else if (!TextUtils.isEmpty(app.getUserToken()) && app.sellerOrderReload) {
                // Takes the kind again from app, so another screen can choose which kind is shown
                // after login.
                kindCode = app.sellerOrderKind;

                // The click reloads through reloadOrders, which clears sellerOrderReload, so this
                // happens once per arming.
                if (kindCode.equals("0"))
                    navKindTk.performClick();
                else if (kindCode.equals("1"))
                    navKindMk.performClick();
                else
                    navKindMf.performClick();
            }

            // Refreshes the badge on every return, since the cart may have changed on another
            // screen.
            if (app.getCartCount() > 0) {
                cartBadge.setText(Integer.toString(app.getCartCount()));
                cartBadge.setVisibility(View.VISIBLE);
            } else
                cartBadge.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            showToast(ex.toString());
            Logger.error(tag, ex.toString());
        }
        // Called last, after any login or reload has been started.
        super.onResume();
    }

    /**
     * Bottom bar: opens the home, category, cart or profile screen by the id of the tapped view.
     */
    class BottomNavListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.clOrder_Bottom_Nav_Home:
                    openActivity(MainActivity.class);
                    break;
                case R.id.clOrder_Bottom_Nav_Fl:
                    openActivity(CategoryActivity.class);
                    break;
                case R.id.clOrder_Bottom_Nav_Car:
                    openActivity(ShopCarActivity.class);
                    break;
                case R.id.clOrder_Bottom_Nav_My:
                    openActivity(MyActivity.class);
                    break;
            }
        }
    }

    /**
     * Switches the kind: moves the red indicator, relabels the second and third status tabs for
     * that kind, and reloads page 1.
     */
    class KindTabListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Color 0 is fully transparent, which clears the previous indicator.
            currentKindIndicator.setBackgroundColor(0);
            switch (v.getId()) {
                case R.id.clSeller_Order_Nav_Kind_Tk:
                    kindCode = "0";
                    currentKindIndicator = navKindTkCur;
                    // Only the labels change; statusCode stays as it was, so the same status is
                    // kept across kinds.
                    statusTab1.setText("待推广");
                    statusTab2.setText("待薪酬");
                    break;
                case R.id.clSeller_Order_Nav_Kind_Mk:
                    kindCode = "1";
                    currentKindIndicator = navKindMkCur;
                    // Kinds "1" and "2" share the same labels and differ only in kindCode and
                    // indicator.
                    statusTab1.setText("待购买");
                    statusTab2.setText("待返现");
                    break;
                case R.id.clSeller_Order_Nav_Kind_Mf:
                    kindCode = "2";
                    currentKindIndicator = navKindMfCur;
                    statusTab1.setText("待购买");
                    statusTab2.setText("待返现");
                    break;
            }
            // The indicator set in the switch above gets the red highlight.
            currentKindIndicator.setBackgroundColor(Color.parseColor("#f90c0c"));
            // Passing true shows the loading state and rebuilds the adapter from page 1.
            reloadOrders(true);
        }
    }

    /**
     * Switches the status filter within the current kind and reloads page 1.
     */
    class StatusTabListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The previous tab goes back to grey before the new one turns red below.
            currentStatusTab.setTextColor(Color.parseColor("#6c6c6c"));
            switch (v.getId()) {
                case R.id.tvSeller_Order_Nav_Status0:
                    statusCode = "0";
                    currentStatusTab = statusTab0;
                    break;
                case R.id.tvSeller_Order_Nav_Status1:
                    statusCode = "1";
                    currentStatusTab = statusTab1;
                    break;
                case R.id.tvSeller_Order_Nav_Status2:
                    statusCode = "2";
                    currentStatusTab = statusTab2;
                    break;
                case R.id.tvSeller_Order_Nav_Status3:
                    statusCode = "3";
                    currentStatusTab = statusTab3;
                    break;
                case R.id.tvSeller_Order_Nav_Status4:
                    statusCode = "4";
                    currentStatusTab = statusTab4;
                    break;
            }
            // A click from a view id not listed above would re-highlight the current tab and
            // reload with the same status.
            currentStatusTab.setTextColor(Color.parseColor("#f90c0c"));
            // statusCode was just changed, and reloadOrders passes it on to loadOrders.
            reloadOrders(true);
        }
    }

    /**
     * Runs until stopped, once a second. Each order with time left gets its text updated and its
     * seconds lowered, then a redraw is requested.
     */
    class CountdownRunnable implements Runnable {
        /**
         * volatile so the stop flag written on the UI thread in onDestroy is seen by this thread.
         */
        volatile boolean stopped = false;

        @Override
        public void run() {
            long millisPerSecond = 1000L;
            while (!stopped)
                try {
                    // Sleeps before the first pass, so the first redraw comes about one second
                    // after the list binds.
                    Thread.sleep(1000);
                    // Reads orders from this thread while the UI thread may replace or append to
                    // it; any exception only logs and the loop goes on.
                    for (int i = 0; i < orders.size(); i++) {
                        // The text is formatted before lowering the value, so it shows the count
                        // from before this tick. With "90", the text shows 90000 ms and
                        // leftWorkTime becomes "89".
                        if (Integer.parseInt(orders.get(i).leftWorkTime)>0) {
                            long s = Long.parseLong(orders.get(i).leftWorkTime) * millisPerSecond;
                            orders.get(i).leftWorkTimeText = TextUtil.formatDuration(s);
                            // At 1 second s equals 1000, so the value is no longer lowered and
                            // stays at "1".
                            if (s>1000L)
                                orders.get(i).leftWorkTime = Long.toString((s - 1000L) / 1000L);
                        }
                    }
                    // The tick goes to countdownHandler, not handler, so codeList here means
                    // "refresh countdowns" and not "order list arrived".
                    Message m = countdownHandler.obtainMessage();
                    // The tick uses countdownHandler, so the handler case above redraws countdowns
                    // instead of parsing a page.
                    m.what = codeList;
                    countdownHandler.sendMessage(m);
                } catch (Exception e) {
                    // The thread keeps running after an error; only the stopped flag ends it.
                    Logger.error(tag, e.toString());
                }
        }
    }
}
