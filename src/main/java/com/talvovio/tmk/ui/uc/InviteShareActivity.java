/*
 * Fetches the user's invite link and QR image, shows them, and lets the user share the link to QQ,
 * WeChat or Weibo. requestShareInfo loads the data on a background thread and posts message 1. Its
 * handler fills the link field, loads the QR image, and sets the share URL, description and image
 * that every share path reads. Tapping the share text opens ShareSelectActivity, whose result sets
 * app.shareKind and picks one of three share methods. QQ and Weibo results return through
 * onActivityResult; WeChat's returns through app.wxResult, which is checked in onResume.
 */
package com.talvovio.tmk.ui.uc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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

import org.json.JSONObject;

public class InviteShareActivity extends BaseActivity {
    private EditText linkView;
    private ImageView qrCodeView;
    /**
     * shareUrl, shareDesc and shareImageUrl stay null until the handler gets a non-empty link or
     * QR URL, so a share started before then passes null values.
     */
    private String shareUrl;
    private String shareDesc;
    private String shareImageUrl;
    private String shareTitle = "优选汇";
    private final int shareType = 1;
    private QqShareListener qqListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_share);

        ConstraintLayout clUC_Invite_Back = (ConstraintLayout) findViewById(R.id.clUC_Invite_Back);
        clUC_Invite_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvUC_Invite_Share = (TextView) findViewById(R.id.tvUC_Invite_Share);
        tvUC_Invite_Share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four share fields are read at tap time, so the selector gets whatever the
                // handler has set so far.
                Intent intent = new Intent(InviteShareActivity.this, ShareSelectActivity.class);
                intent.putExtra("title", shareTitle);
                intent.putExtra("desc", shareDesc);
                intent.putExtra("url", shareUrl);
                intent.putExtra("urlImg", shareImageUrl);
                startActivityForResult(intent, app.getShareSelectRequestCode());

            }
        });

        linkView = (EditText) findViewById(R.id.edtUC_Invite_Link);
        qrCodeView = (ImageView) findViewById(R.id.imgUC_Invite_QRCode);

        // Bound to the UI thread, so the view updates for the background request's reply happen
        // here.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Bundle bundle = msg.getData();
                        String purl = bundle.getString("promUrl");
                        // With a link, the field shows the fixed invite text, a space, a line
                        // break and the URL, while shareUrl keeps only the bare URL. With an empty
                        // link, the field gets that empty value and the share URL and description
                        // stay unchanged.
                        if (!TextUtils.isEmpty(purl)) {
                            shareUrl = purl;
                            String linkText = "立即注册优选汇，还可以天天【免费】领取薪酬，机会难得，赶紧看看吧！";
                            linkText += " \n" + purl;
                            purl = linkText;
                            shareDesc = "立即注册优选汇，还可以天天【免费】领取薪酬，机会难得，赶紧看看吧！";
                        }
                        String qrUrl = bundle.getString("promQrcodeUrl");

                        linkView.setText(purl);
                        // An empty QR URL leaves both the image view and shareImageUrl untouched.
                        if (!TextUtils.isEmpty(qrUrl)) {
                            shareImageUrl = qrUrl;
                            Glide.with(InviteShareActivity.this)
                                    .load(qrUrl)
                                    .asBitmap()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(qrCodeView);
                        }

                        break;
                }

                super.handleMessage(msg);
            }
        };

        qqListener = new QqShareListener();

        requestShareInfo();
    }

    @Override
    protected void onResume() {
        // WeChat reports back through app.wxResult, so the outcome is checked when this screen
        // resumes: 2 toasts success and 4 toasts cancel. The value is reset to -1 whenever
        // shareKind is 2, so each result is shown at most once.
        if (app.shareKind == 2) {
            if (app.wxResult == 2) showToast("微信分享成功");
            else if (app.wxResult == 4) showToast("已取消微信分享");

            app.wxResult = -1;
        }

        super.onResume();
    }

    /**
     * Passed to both shareToQQ and Tencent.onActivityResultData; each callback only shows a toast.
     */
    private class QqShareListener implements IUiListener {
        @Override
        public void onCancel() {
            showToast("已取消QQ分享");
        }

        @Override
        public void onComplete(Object response) {
            showToast("QQ分享成功");
        }

        @Override
        public void onError(UiError e) {
            showToast("QQ分享出错了");
        }
    }

    private void requestShareInfo() {
        final String postData = "&token=" + TextUtil.encodeUrl(app.getUserToken());
        new Thread(new Runnable() {
            public void run() {
                String result = app.postRequest("getdatauser?action=GetInviteInfo", postData);
                try {
                    JSONObject oResult = new JSONObject(result);
                    // Every key is read before anything is sent. If the reply fails to parse, or
                    // lacks PromUrl, PromQrcodeUrl or PromCount, no message is sent and the screen
                    // gets no link or QR image.
                    JSONObject oObj = oResult.getJSONObject("InfoObj");

                    Bundle bundle = new Bundle();
                    String purl = oObj.getString("PromUrl");
                    bundle.putString("promUrl", purl);
                    String qrUrl = oObj.getString("PromQrcodeUrl");
                    bundle.putString("promQrcodeUrl", qrUrl);

                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = oObj.getInt("PromCount");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } catch (Exception ex) { }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only a selector result of 1 starts a share. skind picks the channel (1 QQ, 2 WeChat,
            // anything else Weibo) and kind picks the target within it. Both extras arrive as
            // strings, so a missing or non-numeric one throws and ends in the catch below.
            if (requestCode == app.getShareSelectRequestCode()) {
                if (resultCode == 1) {
                    app.shareKind = Integer.valueOf(data.getStringExtra("skind"));
                    int kind = Integer.valueOf(data.getStringExtra("kind"));
                    if (app.shareKind == 1) {
                        shareToQq(kind);
                    } else if (app.shareKind == 2) {
                        shareToWeChat(kind);
                    } else {
                        shareToWeibo();
                    }
                }
            } else if (app.shareKind == 1) {
                Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
            } else if (app.shareKind == 3 && requestCode == app.getWeiboShareRequestCode() && resultCode == 1) {
                showToast(data.getStringExtra("msg"));
            }
        } catch (Exception ex) {
            // Also catches a null data intent on the selector path.
            showToast("返回操作出错了");
        }
    }

    protected void shareToQq(int kind) {
        try {
            // The not-installed toast does not stop the share: the bundle is built and shareToQQ
            // is called whatever the check finds.
            if (app.tencentApi.isSessionValid()) {
                if (app.tencentApi.getOpenId() == null) showToast("您还未安装QQ！");
            }

            Bundle info = new Bundle();
            info.putInt("req_type", 1);
            info.putString("title", this.shareTitle);
            info.putString("summary", this.shareDesc);
            info.putString("targetUrl", this.shareUrl);
            info.putString("imageUrl", this.shareImageUrl);
            info.putString("appName", this.getAppName());

            // kind 0 sends no cflag; any other kind adds cflag 1.
            if (kind != 0) {
                info.putInt("cflag", 1);
            }

            app.tencentApi.shareToQQ(this, info, qqListener);
        } catch (Exception ex) {
            showToast("启动QQ分享出错！");
        }
    }

    protected void shareToWeChat(int kind) {
        try {
            if (!app.wxApi.isWXAppInstalled()) {
                showToast("您未安装微信！");
            } else {
                // kind 0 picks the chat-session scene; any other value picks the timeline.
                int scene = (kind == 0) ? SendMessageToWX.Req.WXSceneSession
                        : SendMessageToWX.Req.WXSceneTimeline;
                // The QR image URL also serves as the thumbnail, scaled to 200 by 200 with
                // filtering. If loadBitmap returns null, createScaledBitmap throws and the catch
                // shows the start-error toast.
                Bitmap thumb = TextUtil.loadBitmap(this.shareImageUrl);
                thumb = Bitmap.createScaledBitmap(thumb, 200, 200, true);

                WXWebpageObject webPage = new WXWebpageObject();
                webPage.webpageUrl = this.shareUrl;
                WXMediaMessage msg = new WXMediaMessage(webPage);
                msg.title = this.shareTitle;
                msg.setThumbImage(thumb);
                msg.description = this.shareDesc;
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds serves as the request's transaction id.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                req.scene = scene;
                app.wxApi.sendReq(req);
            }
        } catch (Exception ex) {
            showToast("启动微信分享出错！");
        }
    }

    protected void shareToWeibo() {
        try {
            Intent i = new Intent(this, WbShareActivity.class);
            // Both the title and desc extras carry shareDesc here.
            i.putExtra("title", this.shareDesc);
            i.putExtra("desc", this.shareDesc);
            i.putExtra("url", this.shareUrl);
            i.putExtra("urlImg", this.shareImageUrl);
            // The result comes back under the Weibo request code and is handled in
            // onActivityResult only while app.shareKind is 3.
            startActivityForResult(i, app.getWeiboShareRequestCode());
        } catch (Exception ex) {
            showToast("启动微博分享出错！");
        }
    }
}
