/*
 * Shows a picker of share targets anchored to the bottom of the screen, and hands the choice back
 * to the caller instead of sharing itself. Each tile's click handler calls shareToQq,
 * shareToWechat or shareToWeibo. That method adds a "skind" code (1 QQ, 2 WeChat, 3 Weibo) and a
 * "kind" code (0 friend, 1 space or moments) to the launching intent, returns it with result code
 * 1 and finishes. The shareTarget field records which platform was picked, so that
 * onActivityResult and onResume report that platform's outcome: QQ through the Tencent listener,
 * Weibo through a returned message, and WeChat through app.wxResult.
 */
package com.talvovio.tmk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;

/**
 * 分享平台选择页面
 */
public class ShareSelectActivity extends BaseActivity {
    /**
     * Values are 0 for QQ, 1 for WeChat and 2 for Weibo; it starts at 0, so onActivityResult hands
     * any result to the Tencent SDK until another platform is picked.
     */
    private int shareTarget = 0;//分享平台
    /**
     * The four fields below are read from the launch extras in onCreate.
     */
    private String title;
    private String desc;
    private String url;
    private String imageUrl;

    /**
     * 分享到腾讯
     */
    protected void shareToQq(View view) {
        try {
            int kind = 0;
            if (app.tencentApi.isSessionValid() && app.tencentApi.getOpenId() == null) {
                showToast("您还未安装QQ！");
            }

            shareTarget = 0;
            //判断分享到好友还是分享到qq空间
            switch (view.getId()) {
                case R.id.clShare_Qq:
                    kind = 0;
                    break;
                case R.id.clShare_Qzone:
                    kind = 1;
                    break;
            }
            // Reuses the launching intent, so the caller gets its own extras back together with
            // the two codes; for example, the Qzone tile returns skind "1" and kind "1".
            Intent intent = getIntent();
            intent.putExtra("skind", "1");
            intent.putExtra("kind", kind == 0 ? "0" : "1");
            // Result code 1 tells the caller that a platform was chosen.
            setResult(1, intent);
            finish();
        } catch (Exception ex) {
            showToast("启动QQ分享出错！");
        }
    }

    /**
     * 分享到微信
     */
    protected void shareToWechat(View view) {
        try {
            // Without WeChat installed, the page stays open and no result is set.
            if (!app.wxApi.isWXAppInstalled()) {
                showToast("您未安装微信！");
            } else {
                shareTarget = 1;
                int kind = 0;
                //判断分享到好友(wechat)还是分享到朋友圈(wechatf)
                switch (view.getId()) {
                    case R.id.clShare_Wechat:
                        kind = 0;
                        break;
                    case R.id.clShare_Wechatf:
                        kind = 1;
                        break;
                }
                Intent intent = getIntent();
                intent.putExtra("skind", "2");
                intent.putExtra("kind", kind == 0 ? "0" : "1");
                setResult(1, intent);
                finish();
            }
        } catch (Exception ex) {
            showToast("启动微信分享出错！");
        }
    }

    /**
     * 分享到微博
     */
    protected void shareToWeibo(View view) {
        shareTarget = 2;
        try {
            Intent intent = getIntent();
            intent.putExtra("skind", "3");
            // Weibo has a single option, so kind is always "0".
            intent.putExtra("kind", "0");
            setResult(1, intent);
            finish();
        } catch (Exception ex) {
            showToast("启动微博分享出错！");
        }
    }

    /**
     * QQ分享监听事件
     */
    private class QqShareListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
            showToast("分享成功");
        }

        @Override
        public void onError(UiError e) {
            showToast("分享出错");
        }

        @Override
        public void onCancel() {
            showToast("分享取消");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the platform recorded in shareTarget; a WeChat choice (1) is not handled
        // here, because its outcome is read in onResume.
        if (shareTarget == 0) {
            Tencent.onActivityResultData(requestCode, resultCode, data, new QqShareListener());
        } else if (shareTarget == 2) {
            if (requestCode == app.getWeiboShareRequestCode()) {
                // Only result code 1 has its "msg" extra shown; other codes show nothing.
                if (resultCode == 1) {
                    String response = data.getStringExtra("msg");
                    showToast(response);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_select);
        //初始化控件
        Bundle bundle = this.getIntent().getExtras();
        title = bundle.getString("title");
        desc = bundle.getString("desc");
        url = bundle.getString("url");
        imageUrl = bundle.getString("urlImg");
        // Stretches the window to full width and pins it to the bottom, so the picker appears as a
        // sheet along the bottom edge.
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = WindowManager.LayoutParams.MATCH_PARENT;    //宽度设置为全屏
        p.gravity = Gravity.BOTTOM;//设置在底部
        getWindow().setAttributes(p);
        //QQ分享
        ConstraintLayout clQq = (ConstraintLayout) findViewById(R.id.clShare_Qq);
        clQq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToQq(v);
            }
        });
        //QQ空间
        clQq = (ConstraintLayout) findViewById(R.id.clShare_Qzone);
        clQq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToQq(v);
            }
        });
        //微信分享
        ConstraintLayout clWechat = (ConstraintLayout) findViewById(R.id.clShare_Wechat);
        clWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWechat(v);
            }
        });
        //朋友圈
        clWechat = (ConstraintLayout) findViewById(R.id.clShare_Wechatf);
        clWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWechat(v);
            }
        });
        //分享微博
        ConstraintLayout clWeibo = (ConstraintLayout) findViewById(R.id.clShare_Weibo);
        clWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeibo(v);
            }
        });
        //取消
        TextView txtCancel = (TextView) findViewById(R.id.tvSelect_Cancel);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // The WeChat outcome comes through app.wxResult rather than an activity result:
        // 2 is shown as success, 4 as cancel. Resetting it to -1 keeps the same message from
        // showing again on the next resume.
        if (shareTarget == 1) {
            if (app.wxResult == 2) {
                showToast("分享成功");
            } else if (app.wxResult == 4) {
                showToast("分享取消");
            }
            app.wxResult = -1;
        }
        super.onResume();
    }
}
