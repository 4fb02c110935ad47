/*
 * Shows the user's money records as a paged list that reloads on refresh and grows on load-more.
 * refresh replaces the shared records list and, one second later, asks loadRecords for page 1.
 * loadNextPage asks for the page after the last one requested. loadRecords sends the request on a
 * worker thread, then on the UI thread parses the reply, appends each record to records, and
 * either builds a new adapter over that list or notifies the existing one. The pageIndex and
 * status fields carry the last request forward, so the next page uses the same status filter.
 */
package com.talvovio.tmk.ui.uc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.AccountRecAdapter;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.libs.RefreshListener;
import com.talvovio.tmk.model.AccountRecord;
import com.talvovio.tmk.ui.LoginActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountRecordActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private PullRefreshLayout refreshLayout;
    private AccountRecAdapter adapter;
    /**
     * Owned by this activity and handed to the adapter by reference. refresh swaps in a new list,
     * and loadRecords only appends to it.
     */
    private List<AccountRecord> records;
    private String status = "0";
    /**
     * The page most recently requested, not the page most recently received.
     */
    private int pageIndex = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful login (result 1) reloads from page 1 and rebuilds the adapter. Backing out
        // of login reloads nothing, since the same token would only open login again.
        if (requestCode == app.getLoginRequestCode() && resultCode == 1) {
            refresh(true);
        }
    }

    // method: 0 = reload the list, 1 = append the next page
    private void loadRecords(int pageIndex, String status, int method, final boolean isSetRecyclerView) {

        // Stored before the request is sent, so after a request for page 2, the next loadNextPage
        // asks for page 3 whatever the reply was.
        this.pageIndex = pageIndex;
        this.status = status;

        String append="";
        try {
            append = "&token=" + URLEncoder.encode(app.getUserToken(),"utf-8");
        // The page size is fixed at 30 records per request.
        append += ("&pageIndex=" + pageIndex + "&pageSize=30&status=" + status);
        }
        catch (Exception ee){ }
        // The request runs on a worker thread, and the reply is read back on the UI thread.
        final String postData = append;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String s = app.postRequest("getdatauser?action=GetMoneyList", postData);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            int code = jsonObject.getInt("Code");
                            String info = jsonObject.getString("Info");

                            // A failed Code whose Info mentions "token" opens the login screen for
                            // a result. onActivityResult then restarts from page 1.
                            if (code != 1){
                                if (info.contains("token")){
                                    Intent intent = new Intent(AccountRecordActivity.this, LoginActivity.class);

                                    startActivityForResult(intent, app.getLoginRequestCode());
                                }
                            }

                            String infoList = jsonObject.getString("InfoList");
                            JSONArray jsonArray = new JSONArray(infoList);

                            // An empty page during load-more turns load-more off. During the first
                            // setup it sets state 2 instead, and a pull-down reload with no rows
                            // leaves the state unchanged.
                            if (jsonArray.length() == 0){

                                if (method == 1) {
                                    refreshLayout.setCanLoadMore(false);
                                } else {
                                    if (isSetRecyclerView)
                                        refreshLayout.setState(2);
                                }
                            }
                            else {

                                // Each item's seven fields are copied as strings. A missing key
                                // throws into the catch, and rows already added from this page
                                // stay in records.
                                for (int i=0;i<jsonArray.length();i++){
                                    jsonObject = jsonArray.getJSONObject(i);
                                    AccountRecord record = new AccountRecord();

                                    record.moneyId = jsonObject.getString("MoneyId");
                                    record.moneyStyle = jsonObject.getString("MoneyStyle");
                                    record.moneyTitle = jsonObject.getString("MoneyTitle");
                                    record.moneyTime = jsonObject.getString("MoneyTime");
                                    record.moneyNote = jsonObject.getString("MoneyNote");
                                    record.moneyCount = jsonObject.getString("MoneyCount");
                                    record.moneyLeft = jsonObject.getString("MoneyLeft");

                                    records.add(record);
                                }

                                // A non-empty page turns load-more back on, which undoes an
                                // earlier end-of-list once a refresh brings rows again.
                                refreshLayout.setState(0);
                                refreshLayout.setCanLoadMore(true);
                            }

                            recyclerView = (RecyclerView)findViewById(R.id.rvUC_Account_Rec);

                            // A reload needs a new adapter, because refresh replaced the records
                            // object and the old adapter still points at the previous list.
                            // Load-more appended to the same list, so a notify is enough.
                            if (isSetRecyclerView || method == 0) {
                                LinearLayoutManager layoutManager = new LinearLayoutManager(AccountRecordActivity.this);
                                recyclerView.setLayoutManager(layoutManager);

                                adapter = new AccountRecAdapter(AccountRecordActivity.this, records);
                                recyclerView.setAdapter(adapter);
                            }
                            else {adapter.notifyDataSetChanged();}

                            // Only the gesture that started this load is finished: a refresh for
                            // method 0, and a load-more otherwise.
                            if (method == 0) {
                                refreshLayout.finishRefresh();
                            }
                            else {
                                refreshLayout.finishLoadMore();
                            }
                        }
                        catch (Exception ee){
                            // A reply that is not JSON, or that lacks any of the keys read above,
                            // ends here as refresh state 3, and the gesture that started it is
                            // closed so that a pull-down can reload.
                            refreshLayout.setState(3);
                            if (method == 0) refreshLayout.finishRefresh();
                            else refreshLayout.finishLoadMore();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * isSetRecyclerView is true only for the first load and after login. A pull-down passes false,
     * so the layout's own refresh indicator is left alone.
     */
    private void refresh(final boolean isSetRecyclerView) {
        //获取数据
        records = new ArrayList<>();
        //通知控件正在刷新数据
        if (isSetRecyclerView)
            refreshLayout.setState(1);

        // This second delay adds to the one in onRefresh, so a pull-down waits about two seconds
        // before the request is sent.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRecords(1, status, 0, isSetRecyclerView);
            }
        }, 1000);
    }

    private void loadNextPage(){

        // Keeps the current status filter and never rebuilds the adapter.
        loadRecords(pageIndex + 1, status, 1, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_record);

        ConstraintLayout clBack = (ConstraintLayout)findViewById(R.id.clUC_Account_Rec_Back);
        clBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout = (PullRefreshLayout)findViewById(R.id.prlUC_Account_Rec);
        refreshLayout.setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh(false);
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore() {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextPage();
                    }
                }, 1000);
            }
        });

        // The first load builds the adapter once the reply arrives. Until then records is empty
        // and the RecyclerView has no adapter.
        refresh(true);
    }
}
