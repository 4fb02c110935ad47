/*
 * Builds a menu screen and routes each tap by the clicked view's id. Back closes the activity.
 * Sign-in posts a sign-in request after a short delay. The other rows open other screens. Sign-in
 * shows a loading indicator first and runs signIn two seconds later. signIn then hides the
 * indicator and toasts one of three things: the added amount, the server's message, or a generic
 * failure.
 */
package com.talvovio.tmk.ui.uc;

import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.View;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.ui.CategoryActivity;

import java.net.URLEncoder;

import org.json.JSONObject;

public class IntegralCenterActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_center);

        ConstraintLayout clBack_Bg = (ConstraintLayout) findViewById(R.id.clBack_Bg);
        // Each row gets its own MenuClickListener instance; the listener holds no state, so one
        // shared instance would behave the same.
        clBack_Bg.setOnClickListener(new MenuClickListener());

        ConstraintLayout clUC_Jfzx_Sign = (ConstraintLayout) findViewById(R.id.clUC_Jfzx_Sign);
        clUC_Jfzx_Sign.setOnClickListener(new MenuClickListener());

        ConstraintLayout clUC_Jfzx_Share = (ConstraintLayout) findViewById(R.id.clUC_Jfzx_Share);
        clUC_Jfzx_Share.setOnClickListener(new MenuClickListener());

        ConstraintLayout clUC_Jfzx_PerInfo = (ConstraintLayout) findViewById(R.id.clUC_Jfzx_PerInfo);
        clUC_Jfzx_PerInfo.setOnClickListener(new MenuClickListener());

        ConstraintLayout clUC_Jfzx_Email = (ConstraintLayout) findViewById(R.id.clUC_Jfzx_Email);
        clUC_Jfzx_Email.setOnClickListener(new MenuClickListener());

        ConstraintLayout clUC_Jfzx_Phone = (ConstraintLayout) findViewById(R.id.clUC_Jfzx_Phone);
        clUC_Jfzx_Phone.setOnClickListener(new MenuClickListener());

        ConstraintLayout clUC_Jfzx_Friend = (ConstraintLayout) findViewById(R.id.clUC_Jfzx_Friend);
        clUC_Jfzx_Friend.setOnClickListener(new MenuClickListener());
    }

    class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The token bundle is built on every click, including back and the rows that ignore
            // it; only the three SettingsActivity cases pass it on.
            Bundle info = new Bundle();
            info.putString("token", app.getUserToken());
            switch (v.getId()) {
                case R.id.clBack_Bg:
                    finish();
                    break;

                //签到
                case R.id.clUC_Jfzx_Sign:
                    showLoading("正在签到中");
                    // The Handler is bound to the click's thread, the UI thread, so signIn also
                    // runs there after 2000 ms, and the loading indicator stays up at least that
                    // long.
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            signIn();
                        }
                    }, 2000);
                    break;

                //分享
                case R.id.clUC_Jfzx_Share:
                    openActivity(CategoryActivity.class);
                    break;

                // The PerInfo, Email and Phone rows all open SettingsActivity with the same token
                // bundle, so these extras do not tell that screen which row was tapped.
                case R.id.clUC_Jfzx_PerInfo:
                    app.startActivityWithExtras(SettingsActivity.class, info);
                    break;

                case R.id.clUC_Jfzx_Email:
                    app.startActivityWithExtras(SettingsActivity.class, info);
                    break;

                case R.id.clUC_Jfzx_Phone:
                    app.startActivityWithExtras(SettingsActivity.class, info);
                    break;

                case R.id.clUC_Jfzx_Friend:
                    // InviteActivity gets no extras; it reads the token from app itself when it
                    // requests its list.
                    app.startActivityWithExtras(InviteActivity.class, null);
                    break;
            }
        }
    }

    /**
     * Sends the sign-in request and reports its outcome. A reply with Code 1 must carry InfoObj
     * holding UserInterval, stored into app.user.userInterval, and addInterval, shown in the
     * toast. Any other code toasts the server's Info text.
     */
    private void signIn() {
        String postData = "";
        try {
            // If encoding throws, the exception is swallowed and the request goes out with an
            // empty body.
            postData = "&token=" + URLEncoder.encode(app.getUserToken(), "utf-8");
        } catch (Exception ex) { }

        String result = app.postRequest("getdatauser?action=UserSign", postData);
        String msg = "";
        try {
            JSONObject oResult = new JSONObject(result);
            int code = oResult.getInt("Code");
            // Info is read before the code is checked, so a reply without Info lands in the catch
            // even when Code is 1.
            String info = oResult.getString("Info");
            if (code == 1) {
                JSONObject oData = oResult.getJSONObject("InfoObj");
                app.user.userInterval = oData.getDouble("UserInterval");
                msg = "签到成功，获得" + oData.getString("addInterval") + "积分";
            } else {
                msg = info;
            }
        } catch (Exception ex) {
            // A non-JSON reply, a missing key or a wrongly typed value all end here with a generic
            // retry message.
            msg = "签到失败，请重试！";
        }

        // Reached on every path, so the indicator shown by the click is always hidden before the
        // toast.
        hideLoading();
        showToast(msg);
    }
}
