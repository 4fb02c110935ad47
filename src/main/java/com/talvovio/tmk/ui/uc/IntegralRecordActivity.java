package com.talvovio.tmk.ui.uc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.IntegralRecordAdapter;
import com.talvovio.tmk.model.OrderInfo;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.libs.RefreshListener;
import com.talvovio.tmk.ui.LoginActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged points-record list. Pull down reloads page 1 and pull up fetches the next page, 30 rows
 * per request.
 */
public class IntegralRecordActivity extends BaseActivity {
    private PullRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private IntegralRecordAdapter adapter;
    private List<OrderInfo> records;
    /**
     * Sent as the status filter with every page. loadRecords overwrites it with its argument,
     * which here is always this same value.
     */
    private String status = "0";
    /**
     * Last page requested. It is set before the request is made. A page that fails to parse shows
     * state 3, which allows no load-more until a pull-down reloads from page 1.
     */
    private int pageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_record);

        ConstraintLayout clBack_Bg = (ConstraintLayout) findViewById(R.id.clBack_Bg);
        clBack_Bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout = (PullRefreshLayout) findViewById(R.id.prlUC_Integral_Rec);
        refreshLayout.setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                // 执行下拉刷新的操作
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        refreshRecords(false);
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore() {
                // 执行加载更多的操作
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        loadNextPage();
                    }
                }, 1000);
            }
        });

        refreshRecords(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login (result 1) reloads from page 1. Backing out of login reloads nothing,
        // since the same token would only open login again.
        if (requestCode == app.getLoginRequestCode() && resultCode == 1) refreshRecords(true);
    }

    private void refreshRecords(boolean isInit) {
        // A new list each time. Until loadRecords attaches a new adapter, the old adapter keeps
        // showing the previous rows.
        records = new ArrayList<>();
        if (isInit) refreshLayout.setState(1);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Mode 0 means refresh: the adapter is rebuilt and finishRefresh is called.
                loadRecords(1, status, 0, isInit);
            }
        }, 1000);
    }

    private void loadNextPage() {
        // Mode 1 means load-more: rows are appended to the current records list and the existing
        // adapter is kept.
        loadRecords(pageIndex + 1, status , 1, false);
    }

    private void loadRecords(int pageIdx, String status, int mode, boolean isInit) {
        pageIndex = pageIdx;
        this.status = status;
        String postData = "";
        try {
            postData = "&token=" + URLEncoder.encode(app.getUserToken(), "utf-8");
            postData += "&pageIndex=" + pageIdx + "&pageSize=30&status=" + status;
        } catch (Exception ex) { }

        String result = app.postRequest("getdatauser?action=GetIntegralList", postData);
        try {
            JSONObject oResult = new JSONObject(result);
            int code = oResult.getInt("Code");
            String Info = oResult.getString("Info");

            // A failed reply whose Info mentions "token" opens login. Parsing still continues, and
            // onActivityResult reloads when login succeeds.
            if (code != 1 && Info.contains("token"))
                startActivityForResult(new Intent(this, LoginActivity.class), app.getLoginRequestCode());

            String infoList = oResult.getString("InfoList");
            JSONArray oList = new JSONArray(infoList);

            // An empty load-more page turns off further loading. An empty first load sets state 2
            // instead, and an empty plain refresh changes neither.
            if (oList.length() == 0) {
                if (mode == 1) refreshLayout.setCanLoadMore(false);
                else if (isInit) refreshLayout.setState(2);
            } else {
                for (int i = 0; i < oList.length(); i++) {
                    JSONObject oObj = oList.getJSONObject(i);
                    OrderInfo record = new OrderInfo();
                    // Each OrderInfo field carries the Integral* value read on its line, not what
                    // the field's own name suggests.
                    record.title = oObj.getString("IntegralTitle");
                    record.time = oObj.getString("IntegralTime");
                    record.style = oObj.getString("IntegralStyle");
                    record.note = oObj.getString("IntegralNote");
                    record.integral = oObj.getString("IntegralCount");
                    record.integralLeft = oObj.getString("IntegralLeft");
                    records.add(record);
                }

                refreshLayout.setState(0);
                refreshLayout.setCanLoadMore(true);
            }

            recyclerView = (RecyclerView) findViewById(R.id.rvUC_Integral_Rec);
            // A first load or refresh attaches a fresh adapter over the new list. Load-more keeps
            // the adapter already holding records and only calls notifyDataSetChanged().
            if (isInit || mode == 0) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);
                adapter = new IntegralRecordAdapter(this, records);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            if (mode == 0) refreshLayout.finishRefresh();
            else refreshLayout.finishLoadMore();
        } catch(Exception ex) {
            // On any error, state 3 is set and the gesture that started the load is closed, so
            // that a pull-down can reload.
            refreshLayout.setState(3);
            if (mode == 0) refreshLayout.finishRefresh();
            else refreshLayout.finishLoadMore();
        }
    }
}
