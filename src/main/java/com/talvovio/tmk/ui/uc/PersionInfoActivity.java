/*
 * Fills a profile screen from the shared app.user object and turns each row tap into a picker
 * activity started for a result. onCreate must look up the label and image views before
 * loadUserInfo writes to them and before the row listeners read nickView. When a picker returns,
 * onActivityResult matches its request code and builds a form body with the URL-encoded token and
 * the new value. It posts that body with app.postRequest on a new thread and parses the reply back
 * on the UI thread, where Code 1 updates the label and any other code shows the server's Info
 * text. A picked picture is only loaded into the avatar view.
 */
package com.talvovio.tmk.ui.uc;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.InputDialogActivity;
import com.talvovio.tmk.custom.RoundImageView;
import com.talvovio.tmk.custom.SelectDateActivity;
import com.talvovio.tmk.custom.SelectDlgActivity;
import com.talvovio.tmk.custom.SelectPicActivity;

import org.json.JSONObject;

/**
 * Shows the signed-in user's profile from app.user and lets the user edit the nick, QQ, sex
 * and birthday through picker screens. Each accepted edit is sent to the server, and the label
 * changes only when the reply carries Code 1.
 */
public class PersionInfoActivity extends BaseActivity {

    /**
     * These views are assigned once in onCreate and later written both by loadUserInfo and by the
     * UI-thread callbacks of the edit requests, so they must be set before either of those runs.
     */
    private TextView nickView;
    private TextView qqView;
    private TextView sexView;
    private TextView birthView;
    /**
     * Glide draws into this view both for the stored photo URL and for a freshly picked local
     * path.
     */
    private RoundImageView avatarView;
    /**
     * Set only when the picture picker returns resultCode 1 for app.getHeadPicRequestCode().
     */
    private String picPath = null;

    /**
     * Copies app.user into the labels in a fixed order inside one try block, so an exception on
     * any line leaves the labels after it with their layout text and shows a single toast.
     */
    private void loadUserInfo() {
        try {
            String photo = app.user.userPicUrl;
            // An empty or null URL skips Glide, which keeps whatever image the layout supplies.
            if(!TextUtils.isEmpty(photo))
                Glide.with(this)
                        .load(photo)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(avatarView);
            ((TextView)findViewById(R.id.tvPerInfo_Account)).setText(app.user.userName);
            nickView.setText(app.user.userNick);
            // The label gets TextUtil.maskText's output for the arguments 3 and 1 rather than the
            // raw number, which stays in app.user.userQq for the QQ editor to start from.
            String qq = TextUtil.maskText(app.user.userQq, 3, 1);
            qqView.setText(qq);
            // The text must contain a space: for a value whose first space is at index 10 the
            // label shows its first 10 characters, but with no space indexOf returns -1, substring
            // throws, and the catch runs before the sex label is set.
            String born = app.user.userBorn;
            // show only the date part
            if(!TextUtils.isEmpty(born))
                birthView.setText(born.substring(0, born.indexOf(" ")));
            // Set last, so it stays unset whenever an earlier line throws.
            sexView.setText(app.user.userSex);
        } catch (Exception ex) {
            showToast("获取个人信息出错了");
        }
    }

    /**
     * Each row opens a picker with its own app request code, and onActivityResult tells the results
     * apart only by that code. Those codes must therefore be distinct.
     */
    private void bindClickListeners() {
        // All lookups and casts share one try, so if one throws, the listeners not yet bound stay
        // unbound and one toast is shown.
        try {
            ((ConstraintLayout)findViewById(R.id.clPerInfo_Back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the screen without setting a result for the caller.
                    finish();
                }
            });

            ((ConstraintLayout)findViewById(R.id.clPerInfo_Head)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PersionInfoActivity.this, SelectPicActivity.class);
                    // The picked file path comes back in onActivityResult under this same code as
                    // the "path" extra.
                    startActivityForResult(intent, app.getHeadPicRequestCode());
                }
            });

            ((ConstraintLayout)findViewById(R.id.clPerInfo_UserNick)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PersionInfoActivity.this, InputDialogActivity.class);
                    // InputDialogActivity is given "title" and "iv", and its typed answer comes
                    // back as the "sel" extra.
                    intent.putExtra("title", "修改昵称");
                    // Passes the label's current text as "iv".
                    intent.putExtra("iv", nickView.getText());
                    // The answer is handled by the nick branch of onActivityResult, which posts it
                    // as pUserNick.
                    startActivityForResult(intent, app.getNickRequestCode());
                }
            });

            ((ConstraintLayout)findViewById(R.id.clPerInfo_Qq_Bg)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PersionInfoActivity.this, InputDialogActivity.class);
                    // Same dialog class as the nick editor; only the request code tells the two
                    // results apart.
                    intent.putExtra("title", "修改QQ");
                    // The label shows the QQ masked, so the editor starts from the stored number.
                    intent.putExtra("iv", app.user.userQq);
                    startActivityForResult(intent, app.getQqRequestCode());
                }
            });

            ConstraintLayout clPerInfo_Born_Bg = (ConstraintLayout)findViewById(R.id.clPerInfo_Born_Bg);
            clPerInfo_Born_Bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen date returns as "sel" and is posted as pUserBorn.
                    Intent intent = new Intent(PersionInfoActivity.this, SelectDateActivity.class);
                    intent.putExtra("selTitle", "修改生日");
                    // The date picker gets an empty selItem; whatever it returns as "sel" is
                    // posted and later shown in full.
                    intent.putExtra("selItem", "");
                    startActivityForResult(intent, app.getBornRequestCode());
                }
            });

            ((ConstraintLayout)findViewById(R.id.clPerInfo_Sex_Bg)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PersionInfoActivity.this, SelectDlgActivity.class);
                    intent.putExtra("selTitle", "修改性别");
                    // The three choices are passed as one comma-separated string; the chosen text
                    // returns as "sel" and is both posted and displayed verbatim.
                    intent.putExtra("selItem", "男,女,保密");
                    startActivityForResult(intent, app.getSexRequestCode());
                }
            });

        } catch (Exception ex) {
            showToast("操作出错了！");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch acts only when resultCode is 1, and any other code leaves the screen
        // unchanged. An exception while reading the extras or starting the thread is swallowed by
        // the empty catch at the end.
        try
        {
            if(requestCode == app.getHeadPicRequestCode())
            {
                if(resultCode == 1)
                {
                    // The path is kept in picPath and shown at once through Glide.
                    picPath = data.getStringExtra("path");
                    Glide.with(this).load(picPath)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(avatarView);
                }
            }
            else if(requestCode == app.getNickRequestCode())
            {
                if(resultCode == 1)
                {
                    String sel = data.getStringExtra("sel");
                    // The body takes the form token=<encoded token>&pUserNick=<encoded nick> and
                    // is copied into a final local so the worker thread's anonymous class can read
                    // it.
                    String param = "token=" + TextUtil.encodeUrl(app.getUserToken());
                    param += "&pUserNick=" + TextUtil.encodeUrl(sel);
                    // The request runs on a worker thread, and the reply is read back on the UI thread.
                    final String postBody = param;
                    // Each accepted edit starts its own thread, so two quick edits can both be in
                    // flight and their replies update the label in the order they arrive.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The action name goes in the query string while the token and new
                            // value travel in postBody. The reply is kept in a final local for the
                            // UI runnable.
                            final String strJson = app.postRequest("getdatauser?action=UserEditNick&", postBody);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try
                                    {
                                        // A reply that is not JSON, or that lacks Code, throws a
                                        // JSONException. The catch then shows its toString text
                                        // and the label keeps its old value.
                                        JSONObject json = new JSONObject(strJson);
                                        int code = json.getInt("Code");
                                        if(code == 1)
                                        {
                                            // sel is captured from the enclosing method, so the
                                            // label shows exactly what the dialog returned.
                                            nickView.setText(sel);
                                            showToast("修改成功！");
                                        }
                                        else
                                            showToast(json.getString("Info"));
                                    }
                                    catch(Exception ex)
                                    {
                                        showToast(ex.toString());
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
            else if(requestCode == app.getQqRequestCode())
            {
                if(resultCode == 1)
                {
                    // The QQ text returns from the same input dialog as "sel".
                    String sel = data.getStringExtra("sel");
                    String param = "token=" + TextUtil.encodeUrl(app.getUserToken());
                    param += "&pUserQq=" + sel;
                    // The request runs on a worker thread, and the reply is read back on the UI thread.
                    final String postBody = param;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Same worker-thread pattern as the nick edit, with the UserEditQq
                            // action.
                            final String strJson = app.postRequest("getdatauser?action=UserEditQq&", postBody);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try
                                    {
                                        JSONObject json = new JSONObject(strJson);
                                        int code = json.getInt("Code");
                                        if(code == 1)
                                        {
                                            // app.user.userQq is updated along with the label
                                            // because the QQ editor starts from that field, so the
                                            // next edit opens with the new number.
                                            app.user.userQq = sel;
                                            qqView.setText(sel);
                                            showToast("修改成功！");
                                        }
                                        else
                                            showToast(json.getString("Info"));
                                    }
                                    catch(Exception ex)
                                    {
                                        showToast(ex.toString());
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
            else if(requestCode == app.getSexRequestCode())
            {
                if(resultCode == 1)
                {
                    String sel = data.getStringExtra("sel");
                    String param = "token=" + TextUtil.encodeUrl(app.getUserToken());
                    param += "&pUserSex=" + TextUtil.encodeUrl(sel);
                    // The request runs on a worker thread, and the reply is read back on the UI thread.
                    final String postBody = param;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Same worker-thread pattern, with the UserEditSex action.
                            final String strJson = app.postRequest("getdatauser?action=UserEditSex&", postBody);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try
                                    {
                                        JSONObject json = new JSONObject(strJson);
                                        int code = json.getInt("Code");
                                        if(code == 1)
                                        {
                                            // On success the label takes the chosen option text
                                            // exactly as the picker returned it.
                                            sexView.setText(sel);
                                            showToast("修改成功！");
                                        }
                                        else
                                            showToast(json.getString("Info"));
                                    }
                                    catch(Exception ex)
                                    {
                                        showToast(ex.toString());
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
            else if(requestCode == app.getBornRequestCode())
            {
                if(resultCode == 1)
                {
                    String sel = data.getStringExtra("sel");
                    String param = "token=" + TextUtil.encodeUrl(app.getUserToken());
                    param += "&pUserBorn=" + TextUtil.encodeUrl(sel);
                    // The request runs on a worker thread, and the reply is read back on the UI thread.
                    final String postBody = param;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Same worker-thread pattern, with the UserEditBorn action.
                            final String strJson = app.postRequest("getdatauser?action=UserEditBorn&", postBody);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try
                                    {
                                        JSONObject json = new JSONObject(strJson);
                                        int code = json.getInt("Code");
                                        if(code == 1)
                                        {
                                            // The label shows the picker's full "sel" value; the
                                            // cut at the first space that loadUserInfo applies is
                                            // not done here.
                                            birthView.setText(sel);
                                            showToast("修改成功！");
                                        }
                                        else
                                            showToast(json.getString("Info"));
                                    }
                                    catch(Exception ex)
                                    {
                                        showToast(ex.toString());
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        } catch (Exception ex) { }
        // The base handler runs after every result, whether or not a branch matched or threw.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the findViewById calls, and the views are found before
        // loadUserInfo and bindClickListeners use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_persion_info);
        nickView = (TextView)findViewById(R.id.tvPerInfo_Nick);
        qqView = (TextView)findViewById(R.id.tvPerInfo_Qq);
        sexView = (TextView)findViewById(R.id.tvPerInfo_Sex);
        birthView = (TextView)findViewById(R.id.tvPerInfo_Bir);
        avatarView = (RoundImageView)findViewById(R.id.imgUserPic);
        loadUserInfo();
        bindClickListeners();
    }
}
