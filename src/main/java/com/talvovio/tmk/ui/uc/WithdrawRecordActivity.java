/*
 * Lists the user's withdrawal records in pages of 30, filtered by a status tab "0" to "4", and
 * lets a record be cancelled. Tab clicks and successful logins call refresh, which starts a new
 * records list and calls loadRecords for page 1 after one second. A pull-up calls loadNextPage,
 * which asks for pageIndex + 1 and appends the rows. loadRecords posts on a worker thread, then on
 * the UI thread fills records, builds or notifies the adapter and sets the PullRefreshLayout
 * state. A row tap stores its id and position and opens a confirm dialog, and only a result of 1
 * sends the cancel request, which removes the row and stores the returned balance.
 */
package com.talvovio.tmk.ui.uc;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.WithdrawRecordAdapter;
import com.talvovio.tmk.model.WithdrawRecord;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.libs.RefreshListener;
import com.talvovio.tmk.ui.LoginActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawRecordActivity extends BaseActivity {

    private PullRefreshLayout refreshLayout;
    private RecyclerView recordList;
    private WithdrawRecordAdapter adapter;
    private List<WithdrawRecord> records;
    private TextView tabStatus0;
    private TextView tabStatus1;
    private TextView tabStatus2;
    private TextView tabStatus3;
    private TextView tabStatus4;
    /**
     * Tab drawn in orange; each tab click greys it before the new tab takes its place.
     */
    private TextView selectedTab;

    private String status = "0"; // 状态
    private int pageIndex = 1; // 第几页
    /**
     * Set together with selectedRecordId on a row tap, and read by cancelWithdraw(false) once the
     * confirm dialog returns 1.
     */
    private int selectedPosition = 0;
    private String selectedRecordId = "";

    /* 访问网络获取资料 */
    private void loadRecords(int pageIndex, String status, int refreshStyle, boolean fullReload) {
        // Kept in fields so loadNextPage continues from here: after page 3 loads, the next pull-up
        // asks for page 4 with the same status.
        this.pageIndex = pageIndex;
        this.status = status;

        String params = "";
        try {
            params = "&token=" + URLEncoder.encode(app.getUserToken(), "utf-8");
            // refreshStyle 0 is a first-page load from refresh, and 1 is a load-more page.
            params += "&pageIndex=" + pageIndex + "&pageSize=30&status=" + status;
        } catch (Exception e) {
            // ignore
        }
        // The request runs on a worker thread, and the reply is read back on the UI thread.
        final String postData = params;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = app.postRequest("getdatauser?action=GetReMoneyList", postData);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(response);
                            int code = json.getInt("Code");
                            // Info is read before the Code check, so a reply without Info falls
                            // into the error branch.
                            String info = json.getString("Info");
                            // A non-1 Code whose Info mentions token opens login, and a successful login triggers
                            // a full refresh. Parsing still goes on to read InfoList.
                            if (code != 1) {    // 需要重新登录
                                if (info.contains("token")) {
                                    Intent intent = new Intent(WithdrawRecordActivity.this, LoginActivity.class);
                                    startActivityForResult(intent, app.getLoginRequestCode());
                                }
                            }
                            // InfoList arrives as a string holding a JSON array, so it is parsed a
                            // second time.
                            JSONArray recs = new JSONArray(json.getString("InfoList"));
                            int count = recs.length();
                            if (count == 0) { // 到底了
                                // An empty load-more page turns off further loading, and an empty
                                // full reload shows state 2. An empty pull refresh changes
                                // neither.
                                if (refreshStyle == 1) {
                                    refreshLayout.setCanLoadMore(false);
                                } else {
                                    if (fullReload)
                                        refreshLayout.setState(2);    // 数据为空
                                }
                            } else {
                                for (int i = 0; i < count; i++) {
                                    JSONObject jo = recs.getJSONObject(i);
                                    WithdrawRecord item = new WithdrawRecord();
                                    item.withdrawNo = jo.getString("ReMoneyId");
                                    item.account = jo.getString("ReMoneyStyle");
                                    item.status = jo.getString("ReMoneyState");
                                    item.time = jo.getString("ReMoneyTime");
                                    item.amount = jo.getString("ReMoneyNum");
                                    item.fee = jo.getString("ReMoneyFee");
                                    item.tradeNo = jo.getString("ReMoneyComOrder");
                                    // Rows are appended to the current records list. refresh has
                                    // already replaced that list, so page 1 starts empty and later
                                    // pages add to it.
                                    records.add(item);
                                }
                                refreshLayout.setState(0);
                                refreshLayout.setCanLoadMore(true);
                            }

                            recordList = findViewById(R.id.rvUC_Withdraw_Rec);
                            // First-page loads build a new adapter, because refresh swapped in a
                            // new list that the old adapter does not hold. Load-more pages only
                            // notify, since the adapter already shares the list they appended to.
                            if (fullReload || refreshStyle == 0) {
                                LinearLayoutManager manager = new LinearLayoutManager(WithdrawRecordActivity.this);
                                recordList.setLayoutManager(manager);
                                final List<WithdrawRecord> shown = records;
                                adapter = new WithdrawRecordAdapter(WithdrawRecordActivity.this, records);
                                adapter.setOnItemClickListener(new WithdrawRecordAdapter.WithdrawRecordClickListener() {
                                    @Override
                                    public void onItemClick(View v, int position) {
                                        // A pull refresh swaps in a new, empty list a second before its rows
                                        // arrive, while the old rows stay shown; a tap on one is ignored meanwhile.
                                        if (shown != records) return;
                                        selectedRecordId = records.get(position).withdrawNo;
                                        selectedPosition = position;
                                        cancelWithdraw(true);
                                    }
                                });
                                recordList.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }

                            // Closes the gesture that matches refreshStyle, so the layout can take
                            // the next pull.
                            if (refreshStyle == 0) {
                                refreshLayout.finishRefresh(); // 完全结束刷新
                            } else {
                                refreshLayout.finishLoadMore();  // 完全结束加载更多
                            }
                        } catch (Exception e) {
                            // Any request or parse error shows state 3, and the gesture that started the load is
                            // closed so that a pull-down can reload.
                            refreshLayout.setState(3);    // 请求或解析出错
                            if (refreshStyle == 0) refreshLayout.finishRefresh();
                            else refreshLayout.finishLoadMore();
                        }
                    }
                });
            }
        }).start();
    }

    // 刷新数据，重新访问网络获取资料
    private void refresh(final boolean fullReload) {
        // The new list is assigned at once, before the delayed load runs.
        records = new ArrayList<>();
        if (fullReload) {
            refreshLayout.setState(1);     // 正在刷新
        }
        // A pull refresh already waits one second in onRefresh, so it reaches loadRecords about
        // two seconds after the gesture. A tab click waits one second.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRecords(1, status, 0, fullReload);
            }
        }, 1000);
    }

    // 上拉加载更多
    private void loadNextPage() {
        // pageIndex holds the last page requested, whether or not that page had rows.
        loadRecords(pageIndex + 1, status, 1, false);
    }

    // 撤消提现
    protected void cancelWithdraw(boolean displayDialog) {
        // true only asks for confirmation. The request itself is sent by the false call that
        // onActivityResult makes after the dialog returns 1.
        if (displayDialog) {
            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra("msg", "确定要撤消提现吗？");
            startActivityForResult(intent, app.getDialogRequestCode());
        } else {
            String params = "";
            try {
                params = "&token=" + URLEncoder.encode(app.getUserToken(), "utf-8");
                params += "&pId=" + selectedRecordId;
            } catch (Exception e) {
                // ignore
            }
            // The request runs on a worker thread, and the reply is read back on the UI thread.
            final String postData = params;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String response = app.postRequest("getdatauser?action=ReMoneyBak", postData);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String toastMsg = "";
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.getInt("Code");
                                String info = json.getString("Info");
                                if (code == 1) { // 返回的是撤消后的余额
                                    toastMsg = "撤消成功！";
                                    // On Code 1, Info is the balance after the cancel. A
                                    // non-numeric Info throws and shows the failure toast.
                                    app.user.userSave = Double.parseDouble(info);
                                    // Removes the row at the stored position, and
                                    // notifyItemRangeChanged rebinds every row after it so their
                                    // click positions match records again. For example, removing 2
                                    // of 5 rows turns rows 3 and 4 into 2 and 3.
                                    records.remove(selectedPosition);
                                    adapter.notifyItemRemoved(selectedPosition);
                                    adapter.notifyItemRangeChanged(selectedPosition, adapter.getItemCount());
                                } else {
                                    toastMsg = info;
                                }
                            } catch (Exception e) {
                                toastMsg = "撤消失败！";
                            }
                            // Shows the success text, the server's Info, or the failure text.
                            Toast.makeText(WithdrawRecordActivity.this, toastMsg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login (result 1) reloads the list fully. Backing out of login reloads
        // nothing, since the same token would only open login again.
        if (requestCode == app.getLoginRequestCode()) {
            if (resultCode == 1) {
                refresh(true);
            }
        } else if (requestCode == app.getDialogRequestCode()) {
            // Result 1 from DialogActivity is the confirmation that sends the cancel.
            if (resultCode == 1) {
                cancelWithdraw(false);
            }
        }
    }

    /* 记录栏目点击事件 */
    class RecordTabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Greys the old tab (0x4E4E4E) before the switch picks the new one.
            selectedTab.setTextColor(Color.argb(0xff, 0x4E, 0x4E, 0x4E));

            switch (v.getId()) {
                case R.id.tvUC_Withdraw_Status0:
                    selectedTab = tabStatus0;
                    status = "0";
                    break;
                case R.id.tvUC_Withdraw_Status1:
                    selectedTab = tabStatus1;
                    status = "1";
                    break;
                case R.id.tvUC_Withdraw_Status2:
                    selectedTab = tabStatus2;
                    status = "2";
                    break;
                case R.id.tvUC_Withdraw_Status3:
                    selectedTab = tabStatus3;
                    status = "3";
                    break;
                case R.id.tvUC_Withdraw_Status4:
                    selectedTab = tabStatus4;
                    status = "4";
                    break;
            }

            // The chosen tab turns orange (0xFE7700).
            selectedTab.setTextColor(Color.argb(0xff, 0xFE, 0x77, 0x00));

            // Every tab click reloads from page 1 with a full reload, including a click on the tab
            // already selected.
            refresh(true);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_record);

        // Without extras the status stays "0".
        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            // Status comes from the caller, e.g. "1" from WithdrawActivity after a submit. The
            // matching tab is highlighted by the first load below.
            status = bd.getString("status");
        }

        ConstraintLayout layout = findViewById(R.id.clUC_Withdraw_Rec_Back);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout = findViewById(R.id.prlUC_Withdraw_Rec);

        tabStatus0 = findViewById(R.id.tvUC_Withdraw_Status0);
        // tabStatus0 starts as selectedTab so the first click has a tab to grey. The last line of
        // onCreate performs that first click, choosing the tab by parsing status as an index into
        // the five tabs.
        selectedTab = tabStatus0;
        selectedTab.setTextColor(Color.argb(0xff, 0xFE, 0x77, 0x00));
        tabStatus0.setOnClickListener(new RecordTabClickListener());

        tabStatus1 = findViewById(R.id.tvUC_Withdraw_Status1);
        tabStatus1.setOnClickListener(new RecordTabClickListener());

        tabStatus2 = findViewById(R.id.tvUC_Withdraw_Status2);
        tabStatus2.setOnClickListener(new RecordTabClickListener());

        tabStatus3 = findViewById(R.id.tvUC_Withdraw_Status3);
        tabStatus3.setOnClickListener(new RecordTabClickListener());

        tabStatus4 = findViewById(R.id.tvUC_Withdraw_Status4);
        tabStatus4.setOnClickListener(new RecordTabClickListener());

        // Both gestures wait one second before loading. Load-more then asks for the next page, and
        // refresh waits one second more inside refresh(false).
        refreshLayout.setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                // 刷新操作
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh(false);
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore() {
                // 加载操作
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextPage();
                    }
                }, 1000);
            }
        });

        // 第一次刷新完整数据
        new RecordTabClickListener().onClick(new TextView[]{tabStatus0, tabStatus1, tabStatus2, tabStatus3, tabStatus4}[Integer.parseInt(status)]);
    }
}
