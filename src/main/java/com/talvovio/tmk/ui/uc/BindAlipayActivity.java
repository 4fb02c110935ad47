/*
 * Binds a payment account to the user by sending the account and real name to the server.
 * onConfirmClick checks both inputs, URL-encodes them with the token, and posts them on a worker
 * thread. It handles the reply on the UI thread: a success updates the cached user record, returns
 * result 1 and closes the screen.
 */
package com.talvovio.tmk.ui.uc;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.CEditText;

import java.net.URLEncoder;

import org.json.JSONObject;

public class BindAlipayActivity extends BaseActivity {

    /**
     * Shared by the back image and the back text, so both close the screen the same way.
     */
    protected void onBackClick(View view) {finish();}

    protected void onConfirmClick(View view) {

        CEditText editText = (CEditText)findViewById(R.id.tvUC_BindAlipay_Account);
        // Leading and trailing spaces are trimmed before the empty check, so input made only of
        // spaces counts as empty.
        String newAccount = editText.getText().toString().trim();

        if (TextUtils.isEmpty(newAccount)) {

            Toast.makeText(getApplicationContext(),"请输入支付宝账号!", Toast.LENGTH_LONG).show();
            return;
        }

        editText = (CEditText)findViewById(R.id.tvUC_BindAlipay_Name);
        String name = editText.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {

            Toast.makeText(getApplicationContext(),"请输入姓名!", Toast.LENGTH_LONG).show();
            return;
        }

        // All three values are URL-encoded as UTF-8. If encoding throws, a failure toast is shown
        // and nothing is sent.
        String append;
        try {
            append = "&token=" + URLEncoder.encode(app.getUserToken(), "utf-8");
            append += ("&pZfbRealName=" + URLEncoder.encode(name,"utf-8"));
            append += ("&pZfbAccount=" + URLEncoder.encode(newAccount, "utf-8"));
        }
        catch (Exception ex){showToast("修改失败！！"); return;}

        // The request runs on a worker thread, and the reply is read back on the UI thread.
        final String postData = append;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String s = app.postRequest("getdatauser?action=ReMoneyZfbBind", postData);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            int code = jsonObject.getInt("Code");
                            // Only Code 1 is a success. Any other code shows the server's Info
                            // text.
                            if (code == 1) {
                                showToast("修改成功！");
                                // Updates the cached user, so other screens show the bound account
                                // as masked name and account joined by "|" without fetching it
                                // again.
                                app.user.isLockZfb=1;
                                app.user.reMoneyZfb = TextUtil.maskText(name, 1, 1) + "|" + TextUtil.maskText(newAccount,4,0);
                                // Result 1 with the incoming intent tells the caller that the
                                // binding changed.
                                setResult(1, getIntent());
                                finish();
                            }
                            else {

                                String Info = jsonObject.getString("Info");
                                showToast(Info);
                            }
                        }
                        catch (Exception ee){showToast("修改失败！！");}
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_alipay);

        ImageView img = (ImageView)findViewById(R.id.imgUc_BindAlipay_Back);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick(v);
            }
        });
        TextView tv = (TextView)findViewById(R.id.tvUC_BindAlipay_Back);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick(v);
            }
        });

        Button btn = (Button)findViewById(R.id.btnUC_Bind_Alipay);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClick(v);
            }
        });
    }
}
