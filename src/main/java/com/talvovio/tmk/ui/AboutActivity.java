/*
 * Shows the app's version name and a back control, and sends the comment button to an app market
 * page for this package. The version name is cut at its first hyphen before it is shown. Opening
 * the market tries three market packages in turn and shows a toast only when all three calls
 * throw.
 */
package com.talvovio.tmk.ui;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.MarketLauncher;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((ConstraintLayout) findViewById(R.id.clUC_About_Back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String versionName = "";
        // Any exception while reading the version leaves the empty string, so the label shows only
        // its prefix and the V.
        try {
            versionName = getVersionName();
        } catch (Exception ex) {
        }
        // Only the part before the first hyphen is kept, e.g. 1.4.2-beta becomes 1.4.2; a name
        // without a hyphen is shown whole.
        if (versionName.contains("-")) {
            versionName = versionName.substring(0, versionName.indexOf("-"));
        }
        ((TextView) findViewById(R.id.tvAbout_Version)).setText("版本号：V" + versionName);

        ((ConstraintLayout) findViewById(R.id.clAbout_Comment_Bg)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each fallback runs only when the previous openMarket call throws; a call that
                // returns normally ends the chain.
                try {
                    MarketLauncher.openMarket(AboutActivity.this, "com.talvovio.tmk", "com.baidu.appsearch");
                } catch (Exception ex) {
                    try {
                        MarketLauncher.openMarket(AboutActivity.this, "com.talvovio.tmk", "com.hiapk.marketpho");
                    } catch (Exception ex_hiapk) {
                        try {
                            MarketLauncher.openMarket(AboutActivity.this, "com.talvovio.tmk", "com.dragon.android.pandaspace");
                        } catch (Exception ex_pandaspace) {
                            showToast("找不到安装来源，打开评论失败！");
                        }
                    }
                }
            }
        });
    }
}
