/*
 * Lists an order's promotion requirements, lets the user carry out an unfinished one (open the
 * product page, or share to QQ, QQ Zone, WeChat, WeChat Moments or Weibo), and reports each
 * completed share to the server. A row tap records the chosen channel in app.shareKind, along with
 * the row's index. The outcome then comes back by a route that depends on the channel: the QQ
 * listener, onActivityResult for Weibo, or onResume for WeChat and the product page. Each success
 * calls postRequirementStatus, whose ExtendRequestTask marks the row done. When the server's reply
 * carries Status 1, a background countdown thread starts and feeds the auto-payout time to tvTime
 * through the Handler.
 */
package com.talvovio.tmk.ui.order;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.talvovio.tmk.MyPublic;
import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.ExtendDoAdapter;
import com.talvovio.tmk.model.ItemDetail;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.weibo.WbShareActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExtendDoActivity extends BaseActivity {

    private ExtendDoAdapter adapter;
    /**
     * Built in onCreate from the two pipe-separated extras. label holds the row index as text,
     * value holds the requirement text, and remark holds the done flag, where "1" means done.
     */
    private List<ItemDetail> items;
    /**
     * Label of the last tapped row; postRequirementStatus sends it as pRequirementIndex.
     */
    private String requirementIndex;
    private String proId,orderId,status;
    private String shareTitle, shareDesc, shareUrl,shareImgUrl;
    /**
     * Set when the product page is opened, so onResume can ignore a return that comes back within
     * one second.
     */
    private long lastShareTime = 0;
    /**
     * Remaining seconds as text, taken from the server reply; CountdownTask lowers it by one each
     * second.
     */
    private String leftWorkTime;

    /**
     * Parallel arrays read by the same index: requirement texts and their done flags.
     */
    private String[] labels,doneFlags;
    private TextView tvTime;

    /**
     * Row tapped last; onPostExecute marks this row done, so a reply always applies to whichever
     * row was tapped most recently.
     */
    private int position;
    private String isSeller = "0";

    private Handler handler;//定时更新自动发薪时间

    private ExtendRequestTask mRequestTask;
    private CountdownTask countdownTask;//定时更新自动发薪时间

    private QqShareListener qqListener;

    //访问推广进度
    private void postRequirementStatus(){

        String httpParm;
        String action;

        // Only the token is URL-encoded; the order id and the requirement index are appended as
        // they are.
        httpParm = "&token=" + TextUtil.encodeUrl(app.getUserToken()) //用户标识码
                + "&pOrderId="+orderId
                + "&pRequirementIndex="+requirementIndex;

        action = "getdatauser?action=OrderTkRequirementStatusPost";

        // Kept in a field until onPostExecute or onCancelled clears it.
        mRequestTask = new ExtendRequestTask(action, httpParm, "正在处理中...");
        mRequestTask.execute((Void) null);
    }

    //QQ分享给好友或QQ空间
    protected void shareToQq(int reqType) {
        try {
            if (app.tencentApi.isSessionValid() && app.tencentApi.getOpenId() == null) {
                showToast("您还未安装QQ！");
            }

            if (reqType == 0) reqType = 0;
            else reqType = 1;
            final Bundle bundle = new Bundle();

            // Both bundles carry the same keys; only the QQ Zone bundle adds cflag 1.
            if (reqType == 0) {
                // 分享给好友
                bundle.putInt("req_type", 1);
                bundle.putString("title", shareTitle);
                bundle.putString("summary", shareDesc);
                //这条分享消息被好友点击后的跳转URL。
                bundle.putString("targetUrl", shareUrl);
                bundle.putString("imageUrl", shareImgUrl);//分享图片的URL或者本地路径
                bundle.putString("appName", getAppName());
            } else {
                // 分享到QQ空间
                bundle.putInt("req_type", 1);
                //标题
                bundle.putString("title", shareTitle);
                //摘要
                bundle.putString("summary", shareDesc);
                //这条分享消息被好友点击后的跳转URL。
                bundle.putString("targetUrl", shareUrl);
                // 标识该消息的来源应用
                bundle.putString("appName", getAppName());
                //图片
                bundle.putString("imageUrl", shareImgUrl);

                bundle.putInt("cflag", 1);
            }
            // The outcome reaches qqListener once onActivityResult passes the result data to the
            // Tencent SDK.
            app.tencentApi.shareToQQ(ExtendDoActivity.this, bundle, qqListener);

        } catch (Exception err) {
            showToast("启动QQ分享出错！");
        }
    }

    //微信分享给朋友或朋友圈
    protected void shareToWeChat(int reqType) {
        try {
            if (!app.wxApi.isWXAppInstalled()) {
                showToast("您未安装微信！");
                return;
            }

            if (reqType == 0) reqType = 0;
            else reqType = 1;

            Bitmap bmp = TextUtil.loadBitmap(shareImgUrl);
            // The thumbnail is fixed at 200x200; if loading the bitmap fails, or
            // createScaledBitmap gets null, the exception ends in the catch and shows the error
            // toast.
            bmp = Bitmap.createScaledBitmap(bmp, 200, 200, true);

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = shareTitle;
            msg.setThumbImage(bmp);
            msg.description = shareDesc;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // A timestamp is used as the request's transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // reqType 0 sends to a chat session; any other value posts to Moments.
            if (reqType == 0) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }
            // Nothing is returned here; WeChat's result is read from app.wxResult in onResume.
            app.wxApi.sendReq(req);

        } catch (Exception err) {
            showToast("启动微信分享出错！");
        }
    }

    //微博
    protected void shareToWeibo() {
        try {
            Intent intent = new Intent(ExtendDoActivity.this, WbShareActivity.class);
            intent.putExtra("title", shareTitle);
            intent.putExtra("desc", shareDesc);
            intent.putExtra("url", shareUrl);
            intent.putExtra("urlImg", shareImgUrl);
            // onActivityResult accepts the reply only when it carries this same request code.
            startActivityForResult(intent,app.getWeiboShareRequestCode());
        } catch (Exception err) {
            showToast("启动微博分享出错！");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int rst, Intent data) {
        super.onActivityResult(requestCode, rst, data);
        try {
            // shareKind holds the channel picked in the click handler: 2 and 3 route results to
            // the QQ listener, 6 is Weibo, and other values are ignored here.
            if (app.shareKind == 2 || app.shareKind == 3) {
                // The SDK decodes the QQ result and calls the matching qqListener method.
                com.tencent.tauth.Tencent.onActivityResultData(requestCode,
                        rst, data, qqListener);
            } else if (app.shareKind == 6) {
                // Only result code 1 is handled. The status is posted only when the returned msg
                // contains the success word, but the msg is shown either way; a null data or msg
                // ends in the catch.
                if(requestCode==app.getWeiboShareRequestCode() && rst==1)
                {
                    String msg = data.getStringExtra("msg");
                    if(msg.contains("成功"))
                    {
                        postRequirementStatus();
                    }
                    showToast(msg);
                }
            }
        } catch (Exception err) {
            showToast("返回操作出错了");
        }
    }

    /**
     * Only onComplete reports progress to the server; errors and cancels just show a toast.
     */
    private class QqShareListener implements com.tencent.tauth.IUiListener {

        @Override
        public void onComplete(Object response) {
            postRequirementStatus();
            showToast("QQ分享成功");
        }

        @Override
        public void onError(com.tencent.tauth.UiError error) {
            showToast("QQ分享出错了");
        }

        @Override
        public void onCancel() {
            showToast("已取消QQ分享");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extend_do);
        app.shareKind = 0; // a channel left by another screen must not post a requirement here

        try {

            tvTime=(TextView) findViewById(R.id.tvOrder_ExtendDo_Time);//自动发薪时间

            ConstraintLayout vwBack = (ConstraintLayout) findViewById(R.id.clOrder_ExtendDo_Back);

            Bundle bundle = getIntent().getExtras();
            orderId = bundle.getString("orderId");
            status = bundle.getString("status");
            proId = bundle.getString("proId");
            shareTitle = bundle.getString("proTitle");
            shareDesc = bundle.getString("proDesc");
            shareUrl = bundle.getString("proUrl");
            shareImgUrl = bundle.getString("proImgUrl");
            // The split pattern escapes the pipe because split takes a regex. doneFlags is read by
            // the same index i, so it needs at least as many entries as labels; otherwise the loop
            // throws and the outer catch skips the rest of setup.
            labels = bundle.getString("tgyq").split("\\|");
            doneFlags = bundle.getString("tgyqs").split("\\|");
            if (bundle.getString("isSeller") != null) isSeller = bundle.getString("isSeller");

            //将提取出的数组数据加载到列表中
            items = new ArrayList<ItemDetail>();
            for (int i = 0; i < labels.length; i++) {
                ItemDetail item = new ItemDetail();
                // The index, kept as text, later becomes requirementIndex.
                item.label = Integer.toString(i);
                item.value = labels[i];
                item.remark = doneFlags[i];
                items.add(item);
            }

            //返回
            vwBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The countdown is stopped before finishing, so its loop ends.
                    if (countdownTask != null) countdownTask.stopped = true;
                    finish();
                }
            });
            //商家查看时隐藏提示信息
            if (isSeller.equals("1")) {
                TextView vwHint = (TextView) findViewById(R.id.tvOrder_ExtendDo_Hint);
                vwHint.setVisibility(View.INVISIBLE);//不影响位置
                vwHint=(TextView)findViewById(R.id.tvOrder_ExtendDo_Hint1);
                vwHint.setVisibility(View.INVISIBLE);
            }

            TextView vwTitle=(TextView)findViewById(R.id.tvOrder_ExtendReq_ProTitle);
            vwTitle.setText(shareTitle);

            RecyclerView vwList = (RecyclerView) findViewById(R.id.rvOrder_ExtendDo_List);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);//设置布局管理器为垂直方向
            vwList.setLayoutManager(layoutManager);
            // status must parse as an int; a non-numeric value throws into the outer catch and
            // leaves the list without an adapter.
            adapter = new ExtendDoAdapter(this, items, Integer.parseInt(status));

            adapter.setOnExtendClickListener(new ExtendDoAdapter.ExtendDoClickListener() {
                @Override
                public void onItemClick(View view, int position0) {
                    position=position0;

                    String value = items.get(position0).value;

                    // Sellers and rows whose remark is "1" ignore taps.
                    if (isSeller.equals("1") || items.get(position0).remark.equals("1")) return;

                    // The order of these checks matters. A "QQ空间" row also contains "QQ" and would
                    // be sent to friends if the "QQ" test came first; likewise "朋友圈" is tested
                    // before "微信".
                    if (value.contains("去看看")) {

                        // Channel 1 has no callback. onResume treats coming back from the product
                        // page as the visit and posts it.
                        app.shareKind = 1;
                        requirementIndex = items.get(position0).label;

                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");

                        String url;
                        // The app scheme is used when the app is installed; otherwise the same
                        // item opens as a web link.
                        if (MyPublic.isPackageInstalled(ExtendDoActivity.this, "com.taobao.taobao")) {
                            url = "taobao://item.taobao.com/item.htm?id=" + proId;
                        } else {
                            url = "https://item.taobao.com/item.htm?id=" + proId;
                        }

                        intent.setData(Uri.parse(url));
                        startActivity(intent);

                        lastShareTime=System.currentTimeMillis();

                    } else if (value.contains("QQ空间")) {
                        app.shareKind = 3;
                        requirementIndex = items.get(position0).label;
                        shareToQq(1);
                    } else if (value.contains("QQ")) {
                        app.shareKind = 2;
                        requirementIndex = items.get(position0).label;
                        shareToQq(0);
                    } else if (value.contains("朋友圈")) {
                        app.shareKind = 5;
                        requirementIndex = items.get(position0).label;
                        shareToWeChat(1);
                    } else if (value.contains("微信")) {
                        app.shareKind = 4;
                        requirementIndex = items.get(position0).label;
                        shareToWeChat(0);
                    } else if (value.contains("新浪微博")) {
                        app.shareKind = 6;
                        requirementIndex = items.get(position0).label;
                        shareToWeibo();
                    }

                }

            });
            vwList.setAdapter(adapter);

            qqListener = new QqShareListener();

            // 定义Handler对象
            handler = new Handler() {
                // 当有消息发送出来的时候就执行Handler的handleMessage()方法
                @Override
                public void handleMessage(android.os.Message msg) {
                    // what 1 comes from CountdownTask, and obj is the already formatted remaining
                    // time.
                    switch (msg.what) {
                        case 1://更新自动发薪时间
                            String timeStr=msg.obj.toString();
                            tvTime.setText(timeStr + "后自动发薪");
                            break;
                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
            };

        } catch (Exception err) {

        }

    }

    @Override
    protected void onResume() {
        // shareKind 1 means the product page was opened from this screen.
        if (app.shareKind == 1) {
            //在一秒内返回时不刷新
            if(System.currentTimeMillis()-lastShareTime>1000){
                // Clearing the time means any later resume with shareKind still 1 refreshes
                // again.
                lastShareTime=0;
                postRequirementStatus();
            }
        } else if (app.shareKind == 4 || app.shareKind == 5) {
            // wxResult 2 is treated as a successful WeChat share and 4 as a cancelled one;
            // other values show nothing.
            if (app.wxResult == 2) {
                postRequirementStatus();
                showToast("微信分享成功");
            } else if (app.wxResult == 4) {
                showToast("已取消微信分享");
            }
            // Resetting wxResult keeps the same WeChat outcome from being handled again on the
            // next resume.
            app.wxResult = -1;
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // However the screen is left, its countdown thread ends with it.
        if (countdownTask != null) countdownTask.stopped = true;
        super.onDestroy();
    }

    //倒数读秒
    class CountdownTask implements Runnable {
        /**
         * Written by the UI thread and read by the worker, hence volatile.
         */
        volatile boolean stopped;
        public CountdownTask() {
        }
        @Override
        public void run() {
            while (!stopped) {
                try {
                    Thread.sleep(1000);

                    // For example, leftWorkTime "125" becomes 125000 ms, which is formatted for
                    // display and then stored back as "124". Once it reaches "1" it is no longer
                    // lowered, so the display stays at one second.
                    long lTime= Long.parseLong(leftWorkTime)*1000;
                    String leftTimeText= TextUtil.formatDuration(lTime);

                    if(lTime>1000)leftWorkTime=Long.toString((lTime-1000)/1000);
                    // The Handler was created on the main thread in onCreate, so handleMessage
                    // updates tvTime there.
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    message.obj = leftTimeText;
                    handler.sendMessage(message);
                } catch (Exception err) {

                }
            }
        }
    }


    /**
     * Shows a loading text before the request, posts on a background thread, and handles the JSON
     * reply back on the main thread.
     */
    private class ExtendRequestTask extends AsyncTask<Void, Void, String> {

        private final String action;
        private final String params;
        private final String loadingText;

        ExtendRequestTask(String act, String params0, String loadingText) {
            this.action = act;
            this.params = params0;
            this.loadingText = loadingText;
        }

        @Override
        protected String doInBackground(Void... params) {

            // this.params is the constructor's query string; the varargs parameter of the same
            // name hides the field.
            return app.postRequest(action, this.params);
        }

        @Override
        protected void onPostExecute(final String jsonText) {
            mRequestTask = null;
            hideLoading();
            JSONObject jd;
            JSONObject infoObj;
            try {

                jd=new JSONObject(jsonText);
                // Code 1 means success; any other code shows the server's Info text and leaves the
                // row unchanged.
                int code=jd.getInt("Code");
                String info=jd.getString("Info");
                if (code != 1) {
                    showToast(info);
                    return;
                }

                //提交成功后更改列表
                items.get(position).remark="1";
                adapter.notifyDataSetChanged();

            } catch (Exception err) {
                showToast("读取结果出错了！");
                return;
            }

            try {
                // InfoObj is itself a JSON string. Any failure here is ignored, since the row has
                // already been marked done.
                infoObj = new JSONObject(jd.getString("InfoObj"));
                if (infoObj.getInt("Status") == 1) {

                    leftWorkTime = infoObj.getString("LeftWorkTime");

                    tvTime.setVisibility(View.VISIBLE);//显示自动发薪时间

                    // At most one countdown thread exists per activity. Later replies only replace
                    // leftWorkTime, and the running thread picks up the new value.
                    if (countdownTask == null) {//同一个页面示例中只要一个线程
                        //开启报时线程
                        countdownTask = new CountdownTask();
                        new Thread(countdownTask).start();
                    }
                }

            } catch (Exception err) {

            }

        }

        @Override
        protected void onCancelled() {
            // The task reference is cleared here as well, so the field does not keep a cancelled
            // task.
            mRequestTask = null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            showLoading(loadingText);
        }

    }


}
