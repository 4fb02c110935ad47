/*
 * Shows a product's title and its '|'-separated promotion requirements, and lets a non-seller
 * share the product link to QQ, WeChat or Weibo. The share button opens ShareSelectActivity, and
 * its result picks the channel, which is kept in app.shareKind so later results can be routed. QQ
 * callbacks pass through the Tencent SDK to QqShareListener, Weibo replies come back as an
 * activity result, and WeChat outcomes are read from app.wxResult in onResume. Title, summary,
 * link and image URL come from the launching intent and are reused for every channel.
 */
package com.talvovio.tmk.ui.order;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.ui.ShareSelectActivity;
import com.talvovio.tmk.weibo.WbShareActivity;

public class ExtendReqActivity extends BaseActivity {
    private String isSeller = "0";
    private String shareTitle;
    private String shareSummary;
    private String shareUrl;
    private String shareImageUrl;
    /**
     * Requirement lines from the "tgyq" extra, split on '|'.
     */
    private String[] requirements;
    /**
     * Created at the end of onCreate and passed both to shareToQQ and to
     * Tencent.onActivityResultData.
     */
    private QqShareListener qqListener;

    /**
     * Turns each of the three QQ SDK outcomes into a toast.
     */
    private class QqShareListener implements IUiListener {
        @Override
        public void onError(UiError uiError) {
            showToast("QQ分享出错了");
        }

        @Override
        public void onComplete(Object response) {
            showToast("QQ分享成功");
        }

        @Override
        public void onCancel() {
            showToast("已取消QQ分享");
        }
    }

    protected void goBack(View v) {
        finish();
    }

    /**
     * Builds the parameter bundle for the Tencent SDK's shareToQQ with req_type 1 and the stored
     * title, summary, link, image URL and app name. Kind 0 leaves cflag out, and any other kind
     * sets cflag to 1.
     */
    protected void shareToQq(int kind) {
        try {
            if(app.tencentApi.isSessionValid() && app.tencentApi.getOpenId() == null){
                showToast("您还未安装QQ！");
            }

            final int qZoneShareType = (kind==0) ? 0 : 1;
            final Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", shareTitle);
            params.putString("summary",  shareSummary);
            params.putString("targetUrl",  shareUrl);
            params.putString("imageUrl",  shareImageUrl);
            params.putString("appName",  getAppName());
            if (qZoneShareType != 0) {
                params.putInt("cflag",  1);
            }
            app.tencentApi.shareToQQ(this, params, qqListener);
        }catch(Exception ex){
            showToast("启动QQ分享出错！");
        }
    }

    /**
     * Sends a web-page message to WeChat: kind 0 targets WXSceneSession and any other kind
     * WXSceneTimeline. Without the WeChat app installed it stops with a toast.
     */
    protected void shareToWeChat(int kind) {
        try {
            if(!app.wxApi.isWXAppInstalled()) {
                showToast("您未安装微信！");
                return;
            }

            final int scene = (kind==0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

            Bitmap thumbBitmap;
            // The image from shareImageUrl is scaled to 200 by 200 for the thumbnail; this runs on
            // the calling thread, and a null bitmap makes the scaling throw into the catch below.
            thumbBitmap = TextUtil.loadBitmap(shareImageUrl);
            thumbBitmap = Bitmap.createScaledBitmap(thumbBitmap, 200, 200, true);

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = shareTitle;
            msg.setThumbImage(thumbBitmap);
            msg.description = shareSummary;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = scene;
            app.wxApi.sendReq(req);
        }catch (Exception ex){
            showToast("启动微信分享出错！");
        }
    }

    /**
     * Hands the share data to WbShareActivity; its reply arrives in onActivityResult under the
     * Weibo request code.
     */
    protected void shareToWeibo() {
        try {
            Intent intent = new Intent(this, WbShareActivity.class);
            intent.putExtra("title", shareTitle);
            intent.putExtra("desc", shareSummary);
            intent.putExtra("url", shareUrl);
            intent.putExtra("urlImg", shareImageUrl);
            startActivityForResult(intent, app.getWeiboShareRequestCode());
        }catch (Exception ex){
            showToast("启动微博分享出错！");
        }
    }

    /**
     * shareKind keeps the channel taken from "skind" (1 QQ, 2 WeChat, anything else Weibo). Later
     * results are routed by it: QQ results go to the Tencent SDK, and a Weibo result 1 shows the
     * returned message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == app.getShareSelectRequestCode()) {
                if (resultCode == 1) {
                    // "skind": 1 = QQ, 2 = WeChat, otherwise Weibo
                    app.shareKind = Integer.valueOf(data.getStringExtra("skind"));
                    // Chooses the target within the channel and is passed unchanged to shareToQq
                    // and shareToWeChat; shareToWeibo takes no kind.
                    final int shareKind = Integer.valueOf(data.getStringExtra("kind"));
                    if (app.shareKind == 1) {
                        shareToQq(shareKind);
                    } else if (app.shareKind == 2) {
                        shareToWeChat(shareKind);
                    } else {
                        shareToWeibo();
                    }
                }
            } else if (app.shareKind == 1) {
                // Every request code other than the share picker's goes to the Tencent SDK while
                // QQ was the last channel.
                Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
            } else if (app.shareKind == 3) {
                if (requestCode == app.getWeiboShareRequestCode() && resultCode == 1) {
                    showToast(data.getStringExtra("msg"));
                }
            }
        }catch (Exception ex){
            // A missing extra or a non-numeric skind or kind throws and ends here.
            showToast("返回操作出错了");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extend_req);

        Bundle bundle = this.getIntent().getExtras();
        shareTitle = bundle.getString("proTitle");
        shareSummary = bundle.getString("proDesc");
        shareUrl = bundle.getString("proUrl");
        shareImageUrl = bundle.getString("proImgUrl");
        // The "tgyq" extra must be present; each piece becomes one requirement row.
        requirements = bundle.getString("tgyq").split("\\|");

        if (bundle.getString("isSeller") != null) {
            isSeller = bundle.getString("isSeller");
        }

        TextView proTitle = (TextView)findViewById(R.id.tvOrder_ExtendReq_ProTitle);
        proTitle.setText(shareTitle);

        ConstraintLayout reqPanel = (ConstraintLayout)findViewById(R.id.clOrder_ExtendReq_Req);
        int resId;
        // Requirement i fills views tvOrder_ExtendReq_Req{i+1} and tvOrder_ExtendReq_L{i+1}, found
        // by field name in R.id. The layout must declare one pair per requirement, e.g. 3
        // requirements use Req1..Req3 and L1..L3.
        for (int i=0; i<requirements.length; i++) {
            resId = 0;
            try {
                resId = R.id.class.getField("tvOrder_ExtendReq_Req" + Integer.toString(i+1)).getInt(null);
            } catch (Exception ex) {}
            TextView reqText = (TextView)findViewById(resId);
            reqText.setText(requirements[i]);
            reqText.setVisibility(View.VISIBLE);

            try {
                resId = R.id.class.getField("tvOrder_ExtendReq_L" + Integer.toString(i+1)).getInt(null);
            } catch (Exception ex) {}
            View lineView = (View)findViewById(resId);
            lineView.setVisibility(View.VISIBLE);
        }

        ImageView backImg = (ImageView)findViewById(R.id.imgOrder_ExtendReq_Back);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(v);
            }
        });

        TextView backText = (TextView)findViewById(R.id.tvOrder_ExtendReq_Back);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(v);
            }
        });

        TextView shareText = (TextView)findViewById(R.id.tvOrder_ExtendReq_Share);
        // Sellers get no share control.
        if (isSeller.equals("1")) {
            shareText.setVisibility(View.INVISIBLE);
        }
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExtendReqActivity.this, ShareSelectActivity.class);
                intent.putExtra("title", shareTitle);
                intent.putExtra("desc", shareSummary);
                intent.putExtra("url", shareUrl);
                intent.putExtra("urlImg", shareImageUrl);
                // The picker replies under the share-select request code with the skind and kind
                // extras read in onActivityResult.
                startActivityForResult(intent, app.getShareSelectRequestCode());
            }
        });

        qqListener = new QqShareListener();
    }

    @Override
    protected void onResume() {
        // A WeChat outcome arrives outside this activity. When WeChat was the last channel,
        // wxResult 2 means success and 4 means cancelled. It is then reset to -1 so the
        // message shows only once.
        if(app.shareKind == 2) {
            if (app.wxResult == 2) {
                showToast("微信分享成功");
            } else if (app.wxResult == 4) {
                showToast("已取消微信分享");
            }
            app.wxResult = -1;
        }
        super.onResume();
    }
}
