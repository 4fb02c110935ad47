/*
 * Shows a paged list of referrer records fetched from the server, filtered by a client-type tab
 * and a status tab, and lets the user pause, continue, re-add or set up each row. Requests run on
 * plain threads that post their answers to the main-thread handler, which dispatches on what: 1
 * for a list page, 2 for pause, 3 for continue, 5 for re-add. The tab listeners, the request
 * builders and the response handlers share pFrom, statusFilter, pageIndex, reloadCount and
 * selectedIndex. Pause, continue and re-add first open a confirmation dialog and send their
 * request only when onActivityResult gets result code 1.
 */
package com.talvovio.tmk.ui.flux;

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
import com.talvovio.tmk.adapter.FluxAdapter;
import com.talvovio.tmk.model.FluxItem;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.libs.RefreshListener;
import com.talvovio.tmk.ui.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FluxListActivity extends BaseActivity {

    /**
     * currentTypeLayout always points at the lit highlight layout, pcCurLayout or phoneCurLayout,
     * so the next tab click knows which one to clear.
     */
    private ConstraintLayout pcLayout, pcCurLayout, phoneLayout, phoneCurLayout, currentTypeLayout;
    private TextView status0View, status1View, status2View, status3View;
    /**
     * Tracks the highlighted status tab in the same way, starting at status0View.
     */
    private TextView currentStatusView;
    private PullRefreshLayout refreshLayout;
    /**
     * Replaced by each reload answer and appended to by each load-more answer; row actions index
     * it through selectedIndex.
     */
    private List<FluxItem> fluxList;
    private FluxAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Sends one list request on a background thread: from 0 is a reload of page 1 and from 1 is a
     * next page, while isFirst only decides whether state 1 is set before sending. Without a user
     * token it opens login instead and sends nothing.
     */
    private void requestList(int page, String status, String fromType, int from, boolean isFirst) {
        try
        {
            if(TextUtils.isEmpty(app.getUserToken()))
            {
                gotoLogin();
            }
            else
            {
                if (!isNetworkAvailable(this)) {
                    showToast("网络连接失败，请检查网络！");
                    // The pull's spinner stops and the retry view shows, as when the network
                    // drops just before the request below.
                    if (from == 0)
                        refreshLayout.finishRefresh();
                    else
                        refreshLayout.finishLoadMore();
                    // State 3's view holds the error_refresh button that showRetryOnError wires to
                    // a reload.
                    refreshLayout.setState(3);
                    showRetryOnError();
                } else {
                    if(isFirst){
                        refreshLayout.setState(1);
                    }
                    // Both are stored when the request is sent, not when its answer arrives, so
                    // loadNextPage always builds on the page last asked for: reload sets 1, then
                    // load-more asks for 2, then 3.
                    pageIndex = page;
                    statusFilter = status;
                    // For page 3, status "2" and pFrom "1" this gives
                    // "&token=...&pageIndex=3&pageSize=30&status=2&pFrom=1"; only the token is
                    // URL-encoded.
                    final String body = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pageIndex=" + page + "&pageSize=30&status=" + status + "&pFrom=" + pFrom;
                    // Captured here on the UI thread because the worker runs later and a reload
                    // may bump reloadCount in between. Load-more requests carry it too, so their
                    // answers are also dropped once a newer reload has been asked for.
                    final int reload = reloadCount;
                    if (isNetworkAvailable(this)) {
                        // 开启一个新线程，在新线程里执行耗时的方法
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 耗时的方法
                                    String result = app.postRequest("getdataseller?action=GetReferrer", body);
                                    Bundle data = new Bundle();
                                    // from and isFirst travel as strings in the Bundle, and the
                                    // handler parses them back with Integer.parseInt.
                                    data.putString("from", Integer.toString(from));
                                    data.putString("isFirst", isFirst ? "1" : "0");
                                    Message message = new Message();
                                    message.what = 1;
                                    // The reload this answer belongs to; the handler drops it once
                                    // a later reload has been asked for.
                                    message.arg1 = reload;
                                    message.obj = result;
                                    message.setData(data);
                                    handler.sendMessage(message);
                                } catch (Exception ex) {
                                    // When postRequest throws, no message reaches the handler;
                                    // only this toast follows.
                                    showToast(ex.toString());
                                }
                            }
                        }).start();
                    } else {
                        refreshLayout.setState(3);
                        showRetryOnError();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            com.talvovio.tmk.codec.Logger.error(tag, ex.toString());
        }
    }

    /**
     * Runs on the main thread from handler case 1, after the stale-answer check. It turns InfoList
     * rows into FluxItems, replaces or extends fluxList depending on from, and decides whether
     * further pages may load.
     */
    private void handleListResponse(String body, int from, boolean isFirst) {
        try
        {
            if (from == 0)
                refreshLayout.finishRefresh();

            // Any body containing the text "token" opens login, unless MyPublic.debugEnabled is
            // set. gotoLogin sets that flag itself, so after one redirect such bodies go on to be
            // parsed.
            if(body.contains("token"))
            {
                if(!MyPublic.debugEnabled)
                {
                    gotoLogin();
                    return;
                }
            }

            JSONObject json = new JSONObject(body);
            // InfoList is read as a string and parsed again as an array.
            JSONArray referrers = new JSONArray(json.getString("InfoList"));
            // A reload's rows replace the shown ones only now, so rows tapped while it was pending
            // still index the list the adapter shows.
            if (from == 0)
                fluxList = new ArrayList<>();

            // An empty page turns off load-more only for a load-more answer; an empty reload
            // leaves fluxList empty and the load-more setting unchanged.
            if(referrers.length() == 0)
            {
                if(from == 1)
                    refreshLayout.setCanLoadMore(false);
            }
            else
            {
                // Each getString or getInt throws if its key is missing or of the wrong type; the
                // outer catch logs it, and rows added before that stay in fluxList.
                for(int i = 0; i < referrers.length(); i++) {
                    JSONObject obj = referrers.getJSONObject(i);
                    FluxItem item = new FluxItem();
                    item.referrerId = obj.getString("ReferrerId");
                    item.title = obj.getString("ReferrerTitle");
                    item.productId = obj.getString("ReferrerProductId");
                    item.url = obj.getString("ReferrerUrl");
                    item.picUrl = obj.getString("ReferrerPicUrl");
                    item.keyword = obj.getString("ReferrerKeyWord");
                    item.time = obj.getString("ReferrerTime");
                    item.views = obj.getInt("ReferrerViews");
                    item.viewsCom = obj.getInt("ReferrerViewsCom");
                    item.shopName = obj.getString("ReferrerShopName");
                    item.keeper = obj.getString("ReferrerKeeper");
                    item.state = obj.getInt("ReferrerState");
                    item.rePush = obj.getInt("ReferrerRePush");
                    item.rePushHour = obj.getString("ReferrerRePushHour");
                    item.from = obj.getInt("ReferrerFrom");
                    fluxList.add(item);
                }

                // Any non-empty page turns load-more back on, even after an earlier empty page had
                // turned it off.
                refreshLayout.setCanLoadMore(true);
            }

            recyclerView = findViewById(R.id.rvFlux_List);
            // The adapter holds the list instance it was built with. After a reload's answer swaps in
            // a new list, it must be recreated, or it keeps showing the old rows.
            if(isFirst || from == 0)
            {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);
                adapter = new FluxAdapter(this, fluxList, recyclerView.getHeight());
                adapter.setOnItemClickListener(new FluxAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        // selectedIndex records the row so that pause, continue and re-add, which
                        // run a second time after their dialog returns, and their answer handlers
                        // act on it.
                        String referrerId = fluxList.get(position).referrerId;
                        selectedIndex = position;
                        Intent intent;

                        // The id of the clicked child view picks the action; any other id only
                        // records selectedIndex.
                        switch (view.getId()) {
                            case R.id.btnFlux_List_Stop:
                                pauseReferrer(true);
                                break;
                            case R.id.btnFlux_List_Continue:
                                continueReferrer(true);
                                break;
                            case R.id.btnFlux_List_Add:
                                addReferrer(true);
                                break;
                            case R.id.btnFlux_List_Setup:
                                intent = new Intent(FluxListActivity.this, FluxSetupActivity.class);
                                intent.putExtra("id", referrerId);
                                intent.putExtra("title", fluxList.get(position).title);
                                intent.putExtra("proPic", fluxList.get(position).picUrl);
                                intent.putExtra("keeper", fluxList.get(position).keeper);
                                intent.putExtra("rePush", String.valueOf(fluxList.get(position).rePush));
                                intent.putExtra("rePushHour", fluxList.get(position).rePushHour);
                                // FluxSetupActivity returning result 1 under setupCode makes
                                // onActivityResult reload the list.
                                startActivityForResult(intent, setupCode);
                                break;
                        }
                    }
                });
                recyclerView.setAdapter(adapter);
                refreshLayout.setState(0);
            }
            else
            {
                // A load-more answer appended to the same list instance the adapter already holds,
                // so a notify is enough.
                adapter.notifyDataSetChanged();
            }

            if(from == 0)
                refreshLayout.finishRefresh();
            else
                refreshLayout.finishLoadMore();
        }
        catch (Exception ex)
        {
            com.talvovio.tmk.codec.Logger.error(tag, ex.toString());
        }
    }

    /**
     * Falls back to the generic error text and code 0 when the body is not JSON with Code and
     * Info. Code 1 triggers a full reload, because the re-added record is not inserted locally.
     */
    private void handleAddResponse(String body) {
        hideLoading();
        String info = "操作出错了！";
        int code = 0;
        try {
            JSONObject obj = new JSONObject(body);
            code = obj.getInt("Code");
            info = obj.getString("Info");
        } catch (Exception ex) {
        }

        Toast.makeText(this, info, Toast.LENGTH_LONG).show();

        if (code == 1) {
            reloadList(true);
        }
    }

    /**
     * Shows the server's Info text, or a fixed success text when Code is 1. If Code parses but
     * Info is missing, the failure text shows, yet code keeps its parsed value, so a 1 still marks
     * the row.
     */
    private void handlePauseResponse(String body) {
        hideLoading();
        String info;
        int code = 0;
        try
        {
            JSONObject obj = new JSONObject(body);
            code = obj.getInt("Code");
            info = obj.getString("Info");
            if(code == 1)
                info = "已暂停引流！";
        }
        catch (Exception ex)
        {
            info = "暂停引流失败！";
        }

        Toast.makeText(this, info, Toast.LENGTH_LONG).show();

        if (code == 1) {
            // Marks the row paused (state 1) locally without fetching the list again;
            // handleContinueResponse sets it back to 0.
            fluxList.get(selectedIndex).state = 1;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Works like handlePauseResponse, but code 1 sets the row's state to 0.
     */
    private void handleContinueResponse(String body) {
        hideLoading();
        String info;
        int code = 0;
        try
        {
            JSONObject obj = new JSONObject(body);
            code = obj.getInt("Code");
            info = obj.getString("Info");
            if(code == 1)
                info = "继续引流成功！";
        } catch (Exception ex) {
            info = "继续引流失败！";
        }

        Toast.makeText(this, info, Toast.LENGTH_LONG).show();

        if (code == 1) {
            fluxList.get(selectedIndex).state = 0;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Two-phase: with showDialog true it only opens DialogActivity under addAgainCode.
     * onActivityResult calls it again with false, and that call posts the selected row's url,
     * keyword, views, picture and from to AddReferrer, answering through what 5.
     */
    protected void addReferrer(boolean showDialog) {
        try {
            if (showDialog) {
                Intent dialog = new Intent(FluxListActivity.this, DialogActivity.class);
                dialog.putExtra("msg", "确定要再次引流吗？");
                startActivityForResult(dialog, addAgainCode);
            } else {
                // The string fields are URL-encoded; views and from are numbers and go in as they
                // are.
                final String body = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&mProUrl=" + TextUtil.encodeUrl(fluxList.get(selectedIndex).url) + "&mKeyWord=" + TextUtil.encodeUrl(fluxList.get(selectedIndex).keyword) + "&mViews=" + fluxList.get(selectedIndex).views + "&mPicUrl=" + TextUtil.encodeUrl(fluxList.get(selectedIndex).picUrl) + "&mFrom=" + fluxList.get(selectedIndex).from;
                showLoading("正在处理中..");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = app.postRequest("getdataseller?action=AddReferrer", body);
                        // obtainMessage takes a pooled Message already targeted at this handler.
                        Message message = handler.obtainMessage();
                        message.what = 5;
                        message.obj = result;
                        handler.sendMessage(message);
                    }
                }).start();
            }
        } catch (Exception ex) {
            com.talvovio.tmk.codec.Logger.error(tag, ex.toString());
        }
    }

    /**
     * Same two-phase pattern as addReferrer, using pauseCode and answering through what 2 with
     * only the row's referrerId.
     */
    protected void pauseReferrer(boolean showDialog) {
        try {
            if (showDialog) {
                Intent dialog = new Intent(FluxListActivity.this, DialogActivity.class);
                dialog.putExtra("msg", "确定要暂停引流吗？");
                startActivityForResult(dialog, pauseCode);
            } else {
                final String referrerId = fluxList.get(selectedIndex).referrerId;
                final String body = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&mReferrerId=" + referrerId;
                showLoading("正在暂停..");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = app.postRequest("getdataseller?action=GetReferrerPause", body);
                        Message message = handler.obtainMessage();
                        message.what = 2;
                        message.obj = result;
                        handler.sendMessage(message);
                    }
                }).start();
            }
        } catch (Exception ex) {
            com.talvovio.tmk.codec.Logger.error(tag, ex.toString());
        }
    }

    /**
     * Same two-phase pattern, using continueCode and answering through what 3.
     */
    protected void continueReferrer(boolean showDialog) {
        try {
            if (showDialog) {
                Intent dialog = new Intent(FluxListActivity.this, DialogActivity.class);
                dialog.putExtra("msg", "确定要继续引流吗？");
                startActivityForResult(dialog, continueCode);
            } else {
                final String referrerId = fluxList.get(selectedIndex).referrerId;
                final String body = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&mReferrerId=" + referrerId;
                showLoading("正在处理中..");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = app.postRequest("getdataseller?action=GetReferrerContinue", body);
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        message.obj = result;
                        handler.sendMessage(message);
                    }
                }).start();
            }
        } catch (Exception ex) {
            com.talvovio.tmk.codec.Logger.error(tag, ex.toString());
        }
    }

    private void initData() {

    }

    // View 点击事件监听器
    class ClientTypeListener implements View.OnClickListener {

        /**
         * Switches the client type. pFrom becomes "1" for the PC tab and "2" for the phone tab,
         * the highlight moves, and page 1 reloads while the status filter is kept.
         */
        @Override
        public void onClick(View v) {

            // Colour 0 is fully transparent in ARGB, which clears the previous highlight.
            currentTypeLayout.setBackgroundColor(0);

            // For any other view id, pFrom and the highlighted layout stay as they were, but the
            // list still reloads.
            switch (v.getId()) {
                case R.id.clFlux_List_Pc:
                    pFrom = "1";
                    currentTypeLayout = pcCurLayout;
                    break;
                case R.id.clFlux_List_Phone:
                    pFrom = "2";
                    currentTypeLayout = phoneCurLayout;
                    break;
            }

            currentTypeLayout.setBackgroundColor(Color.parseColor("#f90c0c"));
            reloadList(true);
        }

    }

    // View 点击事件监听器
    class StatusTabListener implements View.OnClickListener {

        /**
         * Sets statusFilter to "0" through "3" from the tapped tab, moves the text highlight, and
         * reloads page 1 with the current pFrom.
         */
        @Override
        public void onClick(View v) {

            currentStatusView.setTextColor(Color.parseColor("#6c6c6c"));

            switch (v.getId()) {
                case R.id.tvFlux_List_Status0:
                    statusFilter = "0";
                    currentStatusView = status0View;
                    break;
                case R.id.tvFlux_List_Status1:
                    statusFilter = "1";
                    currentStatusView = status1View;
                    break;
                case R.id.tvFlux_List_Status2:
                    statusFilter = "2";
                    currentStatusView = status2View;
                    break;
                case R.id.tvFlux_List_Status3:
                    statusFilter = "3";
                    currentStatusView = status3View;
                    break;
            }

            currentStatusView.setTextColor(Color.parseColor("#f90c0c"));
            reloadList(true);
        }

    }

    /**
     * Wires both tab rows. The phone highlight and status tab 0 start as current, which must be
     * done before onCreate's closing performClick uses them.
     */
    private void initViews() {
        try
        {
            // from标签点击事件
            pcLayout = findViewById(R.id.clFlux_List_Pc);
            pcLayout.setOnClickListener(new FluxListActivity.ClientTypeListener());

            phoneLayout = findViewById(R.id.clFlux_List_Phone);
            phoneLayout.setOnClickListener(new FluxListActivity.ClientTypeListener());

            phoneCurLayout = findViewById(R.id.clFlux_List_Phone_Cur);
            currentTypeLayout = phoneCurLayout;
            pcCurLayout = findViewById(R.id.clFlux_List_Pc_Cur);

            // 状态标签点击事件
            status0View = findViewById(R.id.tvFlux_List_Status0);
            status0View.setOnClickListener(new FluxListActivity.StatusTabListener());

            status1View = findViewById(R.id.tvFlux_List_Status1);
            status1View.setOnClickListener(new FluxListActivity.StatusTabListener());

            status2View = findViewById(R.id.tvFlux_List_Status2);
            status2View.setOnClickListener(new FluxListActivity.StatusTabListener());

            status3View = findViewById(R.id.tvFlux_List_Status3);
            status3View.setOnClickListener(new FluxListActivity.StatusTabListener());

            currentStatusView = status0View;
        }
        catch (Exception ex)
        {
            com.talvovio.tmk.codec.Logger.error(tag, ex.toString());
        }
    }

    /**
     * Requests the next page with from 1 and isFirst false under the same filters. It does not
     * bump reloadCount, so it never makes other answers stale.
     */
    private void loadNextPage()
    {
        requestList(pageIndex+1, statusFilter, pFrom, 1, false);
    }

    private void reloadList(boolean isFirst)
    {
        // handleListResponse starts a fresh list for a from = 0 answer, which is why it rebuilds
        // the adapter instead of refreshing the old one. Answers to earlier reloads are dropped.
        reloadCount++;
        // Page 1 with from 0, so the answer replaces fluxList and rebuilds the adapter.
        requestList(1, statusFilter, pFrom, 0, isFirst);
    }

    /**
     * Setting MyPublic.debugEnabled here stops handleListResponse from redirecting again on later
     * bodies containing "token".
     */
    private void gotoLogin()
    {
        try
        {
            MyPublic.debugEnabled = true;
            app.sellerOrderReload = true;
            Intent login = new Intent(this, LoginActivity.class);
            startActivityForResult(login, app.getLoginRequestCode());
        }
        catch (Exception ex)
        {
            com.talvovio.tmk.codec.Logger.error(tag, ex.toString());
        }
    }


    /**
     * Called after each error state; it sets a new listener each time, so the retry button always
     * does one reload with isFirst true.
     */
    private void showRetryOnError()
    {
        View errorView = refreshLayout.getStateView(3);
        View errorRetry = errorView.findViewById(R.id.error_refresh);
        errorRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadList(true);
            }
        });
    }

    /**
     * In every branch, result code 1 is what confirms the dialog or reports success; any other
     * result code does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == setupCode && resultCode == 1) // 设置成功，或登录返回 (getLoginRequestCode)
                reloadList(true);
            else if (requestCode == pauseCode) // 暂停流量
            {
                if (resultCode == 1) {
                    pauseReferrer(false);
                }
            } else if (requestCode == continueCode)  // 继续引流
            {
                if (resultCode == 1) {
                    continueReferrer(false);
                }
            } else if (requestCode == issueCode)  // 发布新流量成功
            {
                if (resultCode == 1) {
                    // A "from" of "0" clicks the PC tab and anything else clicks the phone tab.
                    // performClick runs ClientTypeListener, which sets pFrom and reloads.
                    if(data.getStringExtra("from").equals("0"))
                    {
                        pcLayout.performClick();
                    }
                    else
                    {
                        phoneLayout.performClick();
                    }
                }
            } else if (requestCode == addAgainCode)  // 再次引流
            {
                if (resultCode == 1) {
                    addReferrer(false);
                }
            }
        } catch (Exception ex) {
            com.talvovio.tmk.codec.Logger.error(tag, ex.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flux_list);

        // 返回
        ConstraintLayout backLayout = findViewById(R.id.clFlux_List_Back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 添加流量
        TextView addView = findViewById(R.id.tvFlux_List_Add);
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FluxListActivity.this, IssueFluxActivity.class);
                startActivityForResult(intent, issueCode);
            }
        });

        initData();
        initViews();

        // Must be assigned before the first request, since requestList calls setState on it.
        refreshLayout = findViewById(R.id.prlFlux_List);
        //设置 下拉刷新和上拉加载更多的监听
        refreshLayout.setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull waits one second on a Handler made on the main thread, then reloads
                // with isFirst false, so state 1 is not set first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadList(false);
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

        // A no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread, so every response handler runs on the UI thread. It is assigned before the tab
        // click below starts the first request, because the worker thread reads this field.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String body = msg.obj.toString();
                switch (msg.what) {
                    case 1:
                        // Example: a request sent while reloadCount was 3 carries arg1 3. If the
                        // user switches tab before it returns, reloadCount is 4 and the answer is
                        // skipped.
                        if (msg.arg1 != reloadCount)
                            break;
                        Bundle data = msg.getData();
                        int from = Integer.parseInt(data.getString("from"));
                        boolean isFirst = Integer.parseInt(data.getString("isFirst")) == 1;
                        handleListResponse(body, from, isFirst);
                        break;
                    case 2:
                        handlePauseResponse(body);
                        break;
                    case 3:
                        handleContinueResponse(body);
                        break;
                    case 5:
                        handleAddResponse(body);
                        break;
                }
            }
        };

        // pFrom starts as "2", so the phone tab is clicked here, and its listener starts the first
        // load.
        if(pFrom.equals("0"))
        {
            pcLayout.performClick();
        }
        else
        {
            phoneLayout.performClick();
        }
    }

    // 变量开始
    private final int setupCode = 1, pauseCode = 2, continueCode = 3, issueCode = 4, addAgainCode = 5;
    /**
     * Set by each row click; it indexes fluxList in the action methods and in the pause and
     * continue handlers.
     */
    private int selectedIndex;
    /**
     * "1" selects the PC tab and "2" the phone tab. The value is sent as pFrom in list requests.
     */
    private String pFrom = "2";
    /**
     * Last page requested, not last page received.
     */
    private int pageIndex = 1;
    /**
     * "0" to "3", one per status tab, sent as status.
     */
    private String statusFilter = "0";
    /**
     * Counts reloads; list answers whose arg1 differs from it are dropped.
     */
    private int reloadCount;
    // 变量结束
}
