/*
 * Shows the signed-in user's orders for one kind tab and one status tab, 30 per page, with
 * pull-to-refresh and load-more. loadOrders sends each list request on a worker thread, and the
 * answer comes back through handler tagged with reloadCount. parseOrderList then replaces or
 * extends orders and builds the adapter around it. Tapping a row stores its position in
 * selectedIndex and opens a product, requirement, report, purchase, order-number or close flow;
 * onActivityResult later edits or removes that same order. Once an adapter exists, a RefreshTask
 * thread counts each order's remaining work time down every second and asks refreshHandler to
 * redraw.
 */
package com.talvovio.tmk.ui.order;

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
import android.widget.Toast;

import com.talvovio.tmk.MyPublic;
import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.OrderAdapter;
import com.talvovio.tmk.model.Order;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderActivity extends BaseActivity {
    /**
     * The *CurLayout views are the highlight bars under the kind tabs. curKindLayout is whichever
     * bar is lit now, so the kind listener can clear it before lighting the next one.
     */
    private ConstraintLayout kindTkLayout, kindTkCurLayout, kindMkLayout, kindMkCurLayout, kindMfLayout, kindMfCurLayout, curKindLayout;
    private TextView status0View, status1View, status2View, status3View, status4View, curStatusView, catHintView;
    private PullRefreshLayout refreshLayout;
    /**
     * Replaced by a new list on a refresh answer and appended to on load-more. The adapter, the
     * row click handler, onActivityResult, closeOrder and the RefreshTask thread all read this
     * field.
     */
    private List<Order> orders;
    private OrderAdapter adapter;
    private RecyclerView recyclerView;
    private Handler refreshHandler;
    /**
     * Created once, when the first adapter is built. It keeps running across later reloads until
     * onDestroy stops it.
     */
    private RefreshTask countdownTask;

    /**
     * The default "1" matches status1View, which initViews highlights at start.
     */
    private String status = "1";
    private String kind = "0";
    private final int firstKindCode = 1, secondKindCode = 2;
    /**
     * The last page requested. It is stored before the request goes out, so loadNextPage counts on
     * from it even if that answer never arrives.
     */
    private int pageIndex = 1;
    /**
     * The adapter position of the last tapped row. Results from the report, order-number and
     * confirm screens all apply to orders.get(selectedIndex).
     */
    private int selectedIndex; //订单索引
    /**
     * Incremented by every reload. List answers carry the value from when they were sent, and the
     * handler ignores any that no longer match.
     */
    private int reloadCount;

    private long lastLoadTime = 0;
    /**
     * from is 0 for a refresh and 1 for load-more; isFirst marks a tab switch, retry or login
     * reload, which shows the loading state and makes the answer rebuild the adapter. The kind
     * parameter picks the action and pStyle: "0" uses GetOrderTk with no pStyle, "1" uses
     * GetOrderFl with pStyle=1, and "2" uses GetOrderFl with pStyle=4. Example: kind "2", page 1,
     * status "1" sends pageIndex=1&pageSize=30&status=1&pStyle=4 after the token.
     */
    private void loadOrders(int pageIndex, String status, String kind, int from, boolean isFirst) {
        try
        {
            // Without a token no request is sent; goLogin opens the login screen, and its result
            // reloads later.
            if (TextUtils.isEmpty(app.getUserToken())) {
                goLogin();
            } else {
                //获取网络订单列表
                if (!isNetworkAvailable(OrderActivity.this)) {
                    showToast("网络连接失败，请检查网络！");
                    // The pull's spinner stops and the retry view shows, as when the network
                    // drops just before the request below.
                    if (from == 0) {
                        refreshLayout.finishRefresh();
                    } else {
                        refreshLayout.finishLoadMore();
                    }
                    refreshLayout.setState(3);
                    showErrorRetry();
                } else {
                    if (isFirst) {
                        refreshLayout.setState(1);
                    }
                    // Only pageIndex and status are kept in fields here; kind is read from the
                    // parameter, and the field is left as the caller set it.
                    this.pageIndex = pageIndex;
                    this.status = status;
                    String url = "";
                    if (kind.equals("0")) {
                        url = "getdatauser?" + "action=GetOrderTk";
                    } else {
                        url = "getdatauser?" + "action=GetOrderFl";
                    }
                    String postBody = "";
                    // The token is URL-encoded so characters such as & or = in it cannot split the
                    // form body.
                    postBody += "&token=" + TextUtil.encodeUrl(app.getUserToken());
                    postBody += "&pageIndex=" + pageIndex + "&pageSize=30&status=" + status;
                    if (kind.equals("1"))
                        postBody += "&pStyle=1";
                    else if (kind.equals("2"))
                        postBody += "&pStyle=4";
                    if (isNetworkAvailable(OrderActivity.this)) {
                        final String url1 = url;
                        final String postBody1 = postBody;
                        // Captured now rather than read on the worker thread, so the answer is
                        // tagged with the reload that was current when it was sent.
                        final int reload = reloadCount;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The request blocks, which is why it runs off the main
                                    // thread. The answer goes back through handler because
                                    // parseOrderList touches views.
                                    String result = app.postRequest(url1, postBody1);
                                    Bundle b = new Bundle();
                                    // from and isFirst travel as strings and are parsed back to
                                    // int and boolean in handler's case 1.
                                    b.putString("from", Integer.toString(from));
                                    b.putString("isFirst", isFirst ? "1" : "0");
                                    Message msg = new Message();
                                    msg.what = 1;
                                    // The reload this answer belongs to; the handler drops it
                                    // once a later reload has been asked for.
                                    msg.arg1 = reload;
                                    msg.obj = result;
                                    msg.setData(b);
                                    handler.sendMessage(msg);
                                } catch (Exception ex) {
                                    showToast(ex.toString());
                                }
                            }
                        }).start();
                    } else { //无网络处理
                        refreshLayout.setState(3);
                        showErrorRetry();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            showToast(ex.toString());
            Logger.error(tag, ex.toString());
        }
    }

    /**
     * Expects a JSON object with Code, Info and InfoList, where InfoList is a string that holds a
     * JSON array of orders. Only Code 1 changes the list; any other Code leaves orders and the
     * adapter as they were. A parse error is logged, and the rest of that answer is skipped.
     */
    private void parseOrderList(String jsonData, int from, boolean isFirst) {
        try {
            if (from == 0) {
                refreshLayout.finishRefresh();
            }
            // Any answer containing the text "token" is treated as a lost login. Once goLogin has
            // set debugEnabled, such answers are parsed instead.
            if (jsonData.contains("token") && !MyPublic.debugEnabled) {
                goLogin();
            } else {
                JSONObject jsonObj = new JSONObject(jsonData);
                int code = jsonObj.getInt("Code");
                String info = jsonObj.getString("Info");
                if (code == 1) {
                    JSONArray objList = new JSONArray(jsonObj.getString("InfoList"));
                    // A reload's orders replace the shown ones only now, so rows tapped while it
                    // was pending still index the list the adapter shows.
                    if (from == 0) {
                        orders = new ArrayList<>();
                    }
                    // An empty page from load-more means the last page was reached, so further
                    // load-more is turned off. An empty page from a refresh leaves orders as the
                    // new empty list.
                    if (objList.length() == 0) {
                        if (from == 1) { //从加载更多触发且没有更多项时，禁止继续加载
                            refreshLayout.setCanLoadMore(false);
                        }
                    } else { //加入订单列表
                        for (int i = 0; i < objList.length(); i++) {
                            JSONObject item = objList.getJSONObject(i);
                            Order order = new Order();
                            order.orderId = item.getString("OrderID");
                            order.sellUserNick = item.getString("SellUserNick");
                            order.proId = item.getString("ProID");
                            order.rewardType = item.getString("ProPushStyle");
                            order.proTitle = item.getString("ProTitle");
                            order.proUrl = item.getString("ProUrl");
                            order.proPicUrl = item.getString("ProPicUrl");
                            order.proPrice = item.getString("ProPrice");
                            order.actPrice = item.getString("ActPrice");
                            order.discount = item.getString("Discount");
                            order.orderTime = item.getString("OrderTime");
                            order.workTime = item.getString("WorkTime");
                            order.successTime = item.getString("SuccessTime");
                            order.failureTime = item.getString("FailureTime");
                            order.reward = item.getString("Reward");
                            // Requirement, shop and work-picture fields are read only for kind "0"
                            // orders. RequirementStyle and RequirementStatus may be absent; then
                            // those two stay unset and parsing goes on.
                            if (kind.equals("0")) { //一级字段
                                order.requirementList = item.getString("RequirementList");
                                try {
                                    order.reportStatus = item.getString("RequirementStyle");
                                    order.requirementStatus = item.getString("RequirementStatus");
                                } catch (Exception hex) {

                                }
                                order.shopWeixin = item.getString("ShopWeixin");
                                order.workPics = item.getString("WorkPics");
                                order.workPicsTh = item.getString("WorkPicsTh");
                            }
                            order.workContent = item.getString("WorkContent");
                            order.status = item.getString("Status");

                            order.leftWorkTime = item.getString("LeftWorkTime");
                            // LeftWorkTime is in seconds. Example: 3600 becomes 3,600,000 ms,
                            // which is formatted for display; a value of 0 or less leaves
                            // leftWorkTimeText unset.
                            if (Integer.parseInt(order.leftWorkTime) > 0) {
                                long leftTime = item.getLong("LeftWorkTime") * 1000;
                                order.leftWorkTimeText = TextUtil.formatDuration(leftTime);
                            }

                            order.productId = item.getString("ProductId");
                            order.shopId = item.getString("ShopId");
                            order.shopName = item.getString("ShopName");
                            order.shopStyle = item.getString("ShopStyle");

                            orders.add(order);
                        }
                        // Any non-empty page turns load-more back on, undoing a stop set by an
                        // earlier empty page.
                        refreshLayout.setCanLoadMore(true);
                    }

                    recyclerView = (RecyclerView) findViewById(R.id.rvOrder_List);
                    // A first load or a pull-to-refresh rebuilds the layout manager and the
                    // adapter around the orders list replaced above. Load-more only appends to
                    // the same list, so a change notification is enough.
                    if (isFirst || from == 0) {
                        //实例化RecyclerView布局对象，并设置为线性布局
                        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                        recyclerView.setLayoutManager(layoutManager);
                        //实例化适配器，同时传入了上下文和表示数据的对象
                        adapter = new OrderAdapter(this, orders, recyclerView.getHeight());

                        //设置订单项内控件的点击监听
                        adapter.setListener(new OrderAdapter.OrderItemClickListener() {
                            @Override
                            public void onItemClick(View v, final int position) {
                                // position indexes the orders field, which is the same list this
                                // adapter was built on until the next refresh answer replaces
                                // both.
                                final String orderId = orders.get(position).orderId;
                                selectedIndex = position; //更新选择的订单索引
                                Intent intent;
                                switch (v.getId()) {
                                    case R.id.imgUC_Order_Rec_ProPic:
                                        String proId = orders.get(position).proId;
                                        Intent detailIntent = new Intent(OrderActivity.this, ProductDtlActivity.class);
                                        detailIntent.putExtra("proID", proId);
                                        startActivity(detailIntent);
                                        break;
                                    case R.id.btnUC_Order_Rec_Tgyq: //推广要求
                                        // reportStatus, filled from RequirementStyle, is passed as
                                        // requirementStyle; handler's case 2 uses it to choose the
                                        // screen to open.
                                        fetchProductAndOpen(orderId, orders.get(position).proId, orders.get(position).status,
                                                orders.get(position).requirementStatus, orders.get(position).reportStatus,
                                                orders.get(position).requirementList);
                                        break;
                                    case R.id.btnUC_Order_Rec_Tgbg: //推广报告
                                        Intent reportIntent = new Intent(OrderActivity.this, ExtendReportActivity.class);
                                        reportIntent.putExtra("orderId", orderId);
                                        reportIntent.putExtra("status", orders.get(position).status);
                                        reportIntent.putExtra("content", orders.get(position).workContent);
                                        //调起推广报告页面，需要传递工作内容和截图信息
                                        reportIntent.putExtra("workPics", orders.get(position).workPics);
                                        reportIntent.putExtra("workPicsTh", orders.get(position).workPicsTh);
                                        // The report screen returns content and URL-encoded
                                        // picture lists; onActivityResult copies them into this
                                        // order.
                                        startActivityForResult(reportIntent, app.getReportRequestCode());
                                        break;
                                    case R.id.btnUC_Order_Rec_Buy: //去购买
                                        intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        // Opens the item through the Taobao app scheme when that
                                        // package is installed, and otherwise through the web
                                        // page.
                                        String dataUrl = "https://item.taobao.com/item.htm?id=" + orders.get(position).productId;
                                        if (MyPublic.isPackageInstalled(OrderActivity.this, "com.taobao.taobao")) {
                                            dataUrl = "taobao://item.taobao.com/item.htm?id=" + orders.get(position).productId;
                                        }
                                        intent.setData(Uri.parse(dataUrl));
                                        startActivity(intent);
                                        break;
                                    case R.id.btnUC_Order_Rec_InputNo: //输入订单编号
                                        intent = new Intent(OrderActivity.this, TBOrderInputActivity.class);
                                        intent.putExtra("orderId", orderId);
                                        intent.putExtra("tbOrder", orders.get(position).workContent);
                                        startActivityForResult(intent, app.getOrderNoRequestCode());
                                        break;
                                    case R.id.btnUC_Order_Rec_Close: //关闭
                                        // Only asks for confirmation here; the close request
                                        // itself is sent from onActivityResult after the dialog
                                        // returns 1.
                                        closeOrder(true);
                                        break;
                                }
                            }
                        });
                        recyclerView.setAdapter(adapter);
                        // Set after the adapter is attached, including when the new list is empty.
                        refreshLayout.setState(0);
                        //启用数据刷新线程
                        if (countdownTask == null) {
                            countdownTask = new RefreshTask();
                            new Thread(countdownTask).start();
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    if (from == 0) {
                        refreshLayout.finishRefresh();
                    } else {
                        refreshLayout.finishLoadMore();
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
        }
    }
    /**
     * Fetches the product with GetProduct on a worker thread, then posts message 2 to handler with
     * the order's fields in a Bundle. arg1 carries requirementStyle and arg2 carries status, both
     * parsed as int. If the answer's Code is not 1, or parsing fails, including when
     * requirementStyle is unset, the catch swallows it and no screen opens.
     */
    private void fetchProductAndOpen(final String orderId, final String proId, final String status, final String requirementStatus,
                                     final String requirementStyle, final String requirementList) {
        try {
            final String url = "getdata?action=GetProduct&pProId=" + proId;
            new Thread(new Runnable() {
                public void run() {
                    final String productStr = app.postRequest(url, "");

                    try {
                        JSONObject proObj = new JSONObject(productStr);
                        int code = proObj.getInt("Code");
                        String info = proObj.getString("Info");
                        if (code == 1 && proObj.getString("InfoObj") != "null") {
                            JSONObject product = new JSONObject(proObj.getString("InfoObj"));
                            //传递产品和推广信息到下一个页面
                            Bundle b = new Bundle();
                            b.putString("orderId", orderId);
                            b.putString("proId", product.getString("ProductId"));
                            b.putString("proTitle", product.getString("Title"));
                            b.putString("proDesc", product.getString("Description"));
                            // proUrl is built from proId on a fixed host, not read from the
                            // product answer.
                            b.putString("proUrl", "http://m.promo-shop.example/" + proId);
                            b.putString("proImgUrl", product.getString("PicUrl"));
                            b.putString("tgyq", requirementList);
                            b.putString("tgyqs", requirementStatus);
                            Message msg = handler.obtainMessage();
                            msg.what = 2;
                            msg.arg1 = Integer.valueOf(requirementStyle);
                            msg.arg2 = Integer.valueOf(status);
                            msg.setData(b);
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
     * Starts over from page 1; parseOrderList puts its answer in a new list, so the adapter built
     * there sees only fresh data, and drops answers to earlier reloads. Clearing app.orderReload stops
     * onResume from reloading again until goLogin sets it back.
     */
    private void reloadOrders(boolean isFirst) {
        app.orderReload = false;
        // Example: a request sent while reloadCount is 3 carries arg1 3; a tab tap now makes it 4,
        // so that answer is dropped when it arrives.
        reloadCount++;
        //刷新第一页订单数据 from: 0-刷新 1-更多
        loadOrders(1, status, kind, 0, isFirst);
    }

    private void initData() {
    }

    /**
     * Wires the tab and bottom-bar listeners and sets the cart badge. It does not look up
     * refreshLayout; onCreate does that afterwards.
     */
    private void initViews() {
        try {
            catHintView = (TextView) findViewById(R.id.tvCat_Hint);
            if (app.getCartCount() > 0) {
                catHintView.setText(Integer.toString(app.getCartCount()));
                catHintView.setVisibility(View.VISIBLE);
            } else {
                catHintView.setVisibility(View.INVISIBLE);
            }
            //推广单
            kindTkLayout = findViewById(R.id.clOrder_Nav_Kind_Tk);
            kindTkLayout.setOnClickListener(new KindTabListener());
            //买卖单
            kindMkLayout = findViewById(R.id.clOrder_Nav_Kind_Mk);
            kindMkLayout.setOnClickListener(new KindTabListener());
            kindMfLayout = findViewById(R.id.clOrder_Nav_Kind_Mf);
            kindMfLayout.setOnClickListener(new KindTabListener());

            kindTkCurLayout = findViewById(R.id.clOrder_Nav_Kind_Tk_Cur);
            // The Tk bar counts as lit at start; the first kind click clears it and lights the bar
            // for the chosen kind.
            curKindLayout = kindTkCurLayout;
            kindMkCurLayout = findViewById(R.id.clOrder_Nav_Kind_Mk_Cur);
            kindMfCurLayout = findViewById(R.id.clOrder_Nav_Kind_Mf_Cur);

            status0View = findViewById(R.id.tvOrder_Nav_Status0);
            status0View.setOnClickListener(new StatusTabListener());
            status1View = findViewById(R.id.tvOrder_Nav_Status1);
            status1View.setOnClickListener(new StatusTabListener());
            status2View = findViewById(R.id.tvOrder_Nav_Status2);
            status2View.setOnClickListener(new StatusTabListener());
            status3View = findViewById(R.id.tvOrder_Nav_Status3);
            status3View.setOnClickListener(new StatusTabListener());
            status4View = findViewById(R.id.tvOrder_Nav_Status4);
            status4View.setOnClickListener(new StatusTabListener());
            //默认状态选中1
            curStatusView = status1View;

            ConstraintLayout navbarTabHome = findViewById(R.id.clOrder_Bottom_Nav_Home);
            navbarTabHome.setOnClickListener(new BottomNavListener());
            ConstraintLayout navbarTabFl = findViewById(R.id.clOrder_Bottom_Nav_Fl);
            navbarTabFl.setOnClickListener(new BottomNavListener());
            ConstraintLayout navbarTabCar = findViewById(R.id.clOrder_Bottom_Nav_Car);
            navbarTabCar.setOnClickListener(new BottomNavListener());
            ConstraintLayout navbarTabMy = findViewById(R.id.clOrder_Bottom_Nav_My);
            navbarTabMy.setOnClickListener(new BottomNavListener());
        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
        }
    }

    private void loadNextPage() {
        // Example: after page 3 has loaded, this requests page 4 with the current status and kind,
        // and from=1 so the answer appends.
        loadOrders(pageIndex+1, status, kind, 1, false);
    }

    /**
     * Sets debugEnabled and app.orderReload before opening login. After a successful login,
     * onActivityResult with resultCode 1 reloads, and onResume is allowed to reload.
     */
    private void goLogin() {
        try {
            //用户未登录或登陆过期，则跳转到登陆界面
            MyPublic.debugEnabled = true;
            app.orderReload = true;
            Intent loginIntent = new Intent(OrderActivity.this, LoginActivity.class);
            startActivityForResult(loginIntent, app.getLoginRequestCode());
        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
        }
    }
    private void showErrorRetry() {
        // Index 3 is the refresh layout's state view that holds the error_refresh button. Its
        // click does a full first-load reload from page 1.
        View errorView = refreshLayout.getStateView(3);
        View refresh = errorView.findViewById(R.id.error_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadOrders(true);
            }
        });
    }
    /**
     * With askConfirm true, this only opens DialogActivity. The dialog request code brings the
     * answer to onActivityResult, which calls back with false.
     */
    protected void closeOrder(boolean askConfirm) {
        try {
            if (askConfirm) {
                Intent confirmIntent = new Intent(this, DialogActivity.class);
                confirmIntent.putExtra("msg", "确定要关闭该订单吗？");
                startActivityForResult(confirmIntent, app.getDialogRequestCode());
            } else {
                // When askConfirm is false, this closes orders.get(selectedIndex). kind picks the
                // delete action, matching the list action used to load it. The request runs on a
                // worker thread and its answer is handled back on the main thread.
                String orderId = orders.get(selectedIndex).orderId;
                String url = "";
                if (kind.equals("0")) {
                    url = "getdatauser?action=" + "OrderTkDel";
                } else {
                    url = "getdatauser?action=" + "OrderFlDel";
                }
                String postBody = "";
                postBody += "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pOrderId=" + orderId;
                final String url1 = url;
                final String postBody1 = postBody;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The delete action comes back through runOnUiThread rather than handler,
                        // because it needs the views and selectedIndex on the main thread.
                        final String postStr = app.postRequest(url1, postBody1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // code stays 0 when the answer cannot be parsed, so a failed close
                                // never removes the row. When Code is not 1, the toast shows the
                                // server's Info text.
                                int code = 0;
                                String info = "";
                                // Ends the loading shown by onActivityResult before the close
                                // began.
                                hideLoading();
                                try {
                                    JSONObject jsonObjPost = new JSONObject(postStr);
                                    code = jsonObjPost.getInt("Code");
                                    info = jsonObjPost.getString("Info");
                                    if (code == 1)
                                        info = "订单已关闭！";
                                } catch (Exception ex) {
                                    info = "订单关闭失败！";
                                }
                                Toast.makeText(OrderActivity.this, info, Toast.LENGTH_LONG).show();
                                if (code == 1) { //关闭成功后从订单列表中删除，更新界面
                                    orders.remove(selectedIndex);
                                    adapter.notifyItemRemoved(selectedIndex);
                                    // After a removal, every row from selectedIndex on moves up
                                    // one position, so they are redrawn with their new positions.
                                    adapter.notifyItemRangeChanged(selectedIndex, adapter.getItemCount());
                                    // Removing the last order switches the layout to state 2.
                                    if (orders.size() == 0) {
                                        refreshLayout.setState(2);
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }
        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent mData) {
        try {
            // A login that returns 1 reloads page 1 with the current kind and status.
            if (requestCode == app.getLoginRequestCode()) {
                if (resultCode == 1) {
                    reloadOrders(true);
                }
            }
            else if (requestCode == app.getOrderNoRequestCode()) {
                if (resultCode == 1) { //输入订单返回
                    String content = mData.getStringExtra("tbOrder");
                    //更新订单淘宝编号
                    orders.get(selectedIndex).workContent = content;
                }
            }
            else if (requestCode == app.getReportRequestCode()) {
                if (resultCode == 1) { //推广报告返回
                    String content = mData.getStringExtra("content");
                    // The report screen returns the picture lists URL-encoded; they are stored
                    // decoded, matching what the list answer holds.
                    String workPics = TextUtil.decodeUrl(mData.getStringExtra("workPics"));
                    String workPicsTh = TextUtil.decodeUrl(mData.getStringExtra("workPicsTh"));
                    //更新订单推广报告信息
                    orders.get(selectedIndex).workContent = content;
                    orders.get(selectedIndex).workPics = workPics;
                    orders.get(selectedIndex).workPicsTh = workPicsTh;
                }
            }
            else if (requestCode == app.getDialogRequestCode()) {
                if (resultCode == 1) { //确定要关闭该订单吗？
                    showLoading("订单关闭中...");
                    // Waits one second after showing the loading text, then sends the delete for
                    // orders.get(selectedIndex).
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeOrder(false);
                        }
                    }, 1000);
                }
            }
        } catch (Exception ex) {
            showToast(ex.toString());
            Logger.error(tag, ex.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        initData();
        // Takes the kind last chosen from the app. The performClick at the end of this method
        // applies it and loads the first page.
        kind = app.orderKind;

        initViews();
        refreshLayout = findViewById(R.id.prlOrder_List);
        refreshLayout.setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                // Both the refresh and load-more requests start one second after the gesture.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadOrders(false);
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

        // Built on the main thread, so messages sent from the countdown thread run
        // refreshRemainTime on the main thread.
        refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case 1:
                        adapter.refreshRemainTime();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        //接收子线程返回的数据并更新界面列表
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case 1: //订单列表
                        // Load-more answers are tagged too, so a load-more that was sent before a
                        // reload is dropped as well.
                        if (msg.arg1 != reloadCount) {
                            break;
                        }
                        String jsonData = msg.obj.toString();
                        Bundle b = msg.getData();
                        int from = Integer.parseInt(b.getString("from"));
                        boolean isFirst = Integer.parseInt(b.getString("isFirst")) == 1;
                        parseOrderList(jsonData, from, isFirst);
                        break;
                    case 2: //推广信息
                        Bundle d = msg.getData();
                        // arg1 is the order's requirement style. A value of 2 opens
                        // ExtendDoActivity with the order id and status; any other value opens
                        // ExtendReqActivity with the product and requirement text only.
                        if (msg.arg1 == 2) {
                            Intent intent = new Intent(OrderActivity.this, ExtendDoActivity.class);
                            intent.putExtra("orderId", d.getString("orderId"));
                            intent.putExtra("status", String.valueOf(msg.arg2));
                            intent.putExtra("proId", d.getString("proId"));
                            intent.putExtra("proTitle", d.getString("proTitle"));
                            intent.putExtra("proDesc", d.getString("proDesc"));
                            intent.putExtra("proUrl", d.getString("proUrl"));
                            intent.putExtra("proImgUrl", d.getString("proImgUrl"));
                            intent.putExtra("tgyq", d.getString("tgyq"));
                            intent.putExtra("tgyqs", d.getString("tgyqs"));
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(OrderActivity.this, ExtendReqActivity.class);
                            intent.putExtra("proTitle", d.getString("proTitle"));
                            intent.putExtra("proDesc", d.getString("proDesc"));
                            intent.putExtra("proUrl", d.getString("proUrl"));
                            intent.putExtra("proImgUrl", d.getString("proImgUrl"));
                            intent.putExtra("tgyq", d.getString("tgyq"));
                            startActivity(intent);
                        }
                        break;
                }
            }
        };

        // Must come after refreshLayout and handler are set, because the click reloads at once and
        // the request's answer is posted to handler.
        if (kind.equals("0")) {
            kindTkLayout.performClick();
        } else if (kind.equals("1")) {
            kindMkLayout.performClick();
        } else {
            kindMfLayout.performClick();
        }
    }

    @Override
    protected void onResume() {
        try {
            // With no token, login opens unless debugEnabled is set. goLogin itself sets
            // debugEnabled, so later resumes skip this branch.
            if (TextUtils.isEmpty(app.getUserToken()) && !MyPublic.debugEnabled) {
                goLogin();
            } else {
                //用户已登录且需要刷新时，重新请求订单数据
                if (!TextUtils.isEmpty(app.getUserToken()) && app.orderReload) {
                    kind = app.orderKind;
                    if (kind.equals("0")) {
                        kindTkLayout.performClick(); //模拟点击，触发点击事件
                    } else if (kind.equals("1")) {
                        kindMkLayout.performClick(); //模拟点击，触发点击事件
                    } else {
                        kindMfLayout.performClick(); //模拟点击，触发点击事件
                    }
                }
            }
            // The cart badge is refreshed on every resume, so counts changed on other screens show
            // here.
            if (app.getCartCount() > 0) {
                catHintView.setText(Integer.toString(app.getCartCount()));
                catHintView.setVisibility(View.VISIBLE);
            } else {
                catHintView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            showToast(ex.toString());
            Logger.error(tag, ex.toString());
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The countdown thread holds this screen and its orders, so it ends with the screen.
        if (countdownTask != null) {
            countdownTask.stopped = true;
        }
        super.onDestroy();
    }

    //每秒更新订单剩余时间并通知界面刷新
    class RefreshTask implements Runnable {
        /**
         * Written on the main thread in onDestroy and read by the worker loop; volatile makes the
         * write visible there. The loop exits after at most one more sleep.
         */
        volatile boolean stopped;

        public RefreshTask() {

        }

        /**
         * Each second, every order with time left gets its text refreshed and its seconds cut by
         * one. Example: "90" shows 90 seconds, then becomes "89". At "1", leftTime is 1000, which
         * is not above 1000, so the value stays at 1. An exception in one pass is logged, and the
         * loop goes on to the next second.
         */
        @Override
        public void run() {
            while (!stopped) {
                try {
                    Thread.sleep(1000);
                    //更新所有订单的剩余时间数值与文本，以便adapter渲染
                    for (int i = 0; i < orders.size(); i++) {
                        if (Integer.parseInt(orders.get(i).leftWorkTime) > 0) {
                            long leftTime = Long.parseLong(orders.get(i).leftWorkTime)*1000;
                            String textTime = TextUtil.formatDuration(leftTime);
                            orders.get(i).leftWorkTimeText = textTime;
                            if (leftTime > 1000) //每秒扣除一秒
                                orders.get(i).leftWorkTime = Long.toString((leftTime - 1000) / 1000);
                        }
                    }
                    //发通知到主线程绘制
                    Message msg = refreshHandler.obtainMessage();
                    msg.what=1;
                    refreshHandler.sendMessage(msg);
                } catch (Exception ex) {
                    Logger.error(tag, ex.toString());
                }
            }
        }
    }

    /**
     * Clears the old highlight, sets kind and renames the second and third status tabs for that
     * kind, then lights the new bar and reloads page 1. The status tab stays the same, and tapping
     * the current tab also reloads.
     */
    class KindTabListener implements ConstraintLayout.OnClickListener {
        public KindTabListener(){}

        @Override
        public void onClick(View v) {
            curKindLayout.setBackgroundColor(Color.TRANSPARENT);
            switch (v.getId()) {
                case R.id.clOrder_Nav_Kind_Tk :
                    kind = "0";
                    curKindLayout = kindTkCurLayout;
                    status1View.setText("待推广");
                    status2View.setText("待薪酬");
                    break;
                case R.id.clOrder_Nav_Kind_Mk :
                    kind = "1";
                    curKindLayout = kindMkCurLayout;
                    status1View.setText("待购买");
                    status2View.setText("待返现");
                    break;
                case R.id.clOrder_Nav_Kind_Mf :
                    kind = "2";
                    curKindLayout = kindMfCurLayout;
                    status1View.setText("待购买");
                    status2View.setText("待返现");
                    break;
            }
            curKindLayout.setBackgroundColor(Color.parseColor("#f90c0c"));
            reloadOrders(true);
        }
    }
    /**
     * Greys the old status tab, sets status "0" to "4" to match the tapped tab, colours it, and
     * reloads page 1 under the current kind.
     */
    class StatusTabListener implements ConstraintLayout.OnClickListener {
        public StatusTabListener(){}

        @Override
        public void onClick(View v) {
            curStatusView.setTextColor(Color.parseColor("#6c6c6c"));
            switch (v.getId()) {
                case R.id.tvOrder_Nav_Status0 :
                    status = "0";
                    curStatusView = status0View;
                    break;
                case R.id.tvOrder_Nav_Status1 :
                    status = "1";
                    curStatusView = status1View;
                    break;
                case R.id.tvOrder_Nav_Status2 :
                    status = "2";
                    curStatusView = status2View;
                    break;
                case R.id.tvOrder_Nav_Status3 :
                    status = "3";
                    curStatusView = status3View;
                    break;
                case R.id.tvOrder_Nav_Status4 :
                    status = "4";
                    curStatusView = status4View;
                    break;
            }
            curStatusView.setTextColor(Color.parseColor("#f90c0c"));
            reloadOrders(true);
        }
    }

    /**
     * The four bottom-bar tabs each open their screen through openActivity; an unmatched id does
     * nothing.
     */
    class BottomNavListener implements ConstraintLayout.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.clOrder_Bottom_Nav_Home : openActivity(MainActivity.class); break;
                case R.id.clOrder_Bottom_Nav_Fl   : openActivity(CategoryActivity.class); break;
                case R.id.clOrder_Bottom_Nav_Car  : openActivity(ShopCarActivity.class); break;
                case R.id.clOrder_Bottom_Nav_My   : openActivity(MyActivity.class); break;
            }
        }
    }
}
