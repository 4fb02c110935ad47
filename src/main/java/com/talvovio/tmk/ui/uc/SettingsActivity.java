/*
 * Builds the account settings screen from app.user and routes its rows to other account
 * activities. onCreate binds one SettingsClickListener per row, then loadSettings fills the status
 * labels and splits the stored security questions into the questions list. To change email or
 * phone, the user must answer a stored question: the click picks question 1 or 2, records it in
 * answerIndex, and opens an input dialog. onActivityResult passes that answer to checkAnswer,
 * which posts it and opens the bind screen on Code 1. onActivityResult also refreshes labels and
 * questions when the password, bind and delete screens return.
 */
package com.talvovio.tmk.ui.uc;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.InputDialogActivity;
import com.talvovio.tmk.custom.RoundImageView;
import com.talvovio.tmk.ui.AboutActivity;
import com.talvovio.tmk.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * The fields below hold state shared between the click handler, the server check and
 * onActivityResult across separate activity round trips.
 */
public class SettingsActivity extends BaseActivity {

    private TextView phoneStatus;
    /**
     * Filled only by splitting a "|"-separated question string; the email and phone checks need at
     * least three entries, while the question row treats null or empty as not yet set.
     */
    private List<String> questions;
    /**
     * Written by the click handler just before the answer dialog opens and read by checkAnswer
     * after it returns, so the posted pAnsIndex matches the question that was shown.
     */
    private int answerIndex = 0;
    private ConstraintLayout userLayout;
    private ConstraintLayout pwdLayout;
    private ConstraintLayout emailLayout;
    private ConstraintLayout phoneLayout;
    private ConstraintLayout queLayout;
    private RoundImageView avatarView;

    /**
     * Each row gets its own instance, so these fields are reused across taps on the same row only;
     * onClick dispatches by view id and does nothing for ids it does not list.
     */
    class SettingsClickListener implements View.OnClickListener {
        Intent intent;
        String hintText;
        Random random;
        int randomIndex;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.clSetup_Back:
                    onBackClick(v);
                    break;
                case R.id.btnSetup_Exit:
                    onExitClick(v);
                    break;
                case R.id.clSetup_User:
                    // Opens the profile editor with no result expected; onRestart later reloads
                    // the avatar when settings comes back into view.
                    openActivity(PersionInfoActivity.class);
                    break;
                case R.id.clSetup_UserPwd_Bg:
                    intent = new Intent(SettingsActivity.this, EditPwdActivity.class);
                    // Only a resultCode of 1 from this screen changes the password label.
                    startActivityForResult(intent, app.getEditPwdRequestCode());
                    break;
                case R.id.clSetup_Email_Bg:
                    // isLockEmail 0 means no email is bound, so binding starts without a question.
                    // Otherwise a security answer is checked first.
                    if (app.user.isLockEmail == 0) {
                        intent = new Intent(SettingsActivity.this, BindEmailActivity.class);
                        startActivityForResult(intent, app.getBindEmailRequestCode());
                    } else {
                        // questions stays null until loadSettings sees isLockQuestion 1 or a
                        // question-bind result arrives.
                        if (questions == null || questions.size() < 3) {
                            showToast("请设置安全问答后再进行！");
                            return;
                        }
                        // ask one of the stored security questions at random
                        random = new Random();
                        // nextInt(2) gives 0 or 1, so randomIndex is 1 or 2 and entry 0 is never
                        // asked; the size check above keeps get(1) and get(2) in range. For
                        // ["q0","q1","q2"] the dialog shows q1 or q2.
                        randomIndex = random.nextInt(2) + 1;
                        answerIndex = randomIndex;
                        hintText = questions.get(randomIndex);
                        intent = new Intent(SettingsActivity.this, InputDialogActivity.class);
                        // The question text goes in as "hint", and the typed answer returns as
                        // "sel" under the email answer code, which leads to checkAnswer with type
                        // 1.
                        intent.putExtra("title", "修改邮箱，需要安全问答验证");
                        intent.putExtra("hint", hintText);
                        startActivityForResult(intent, app.getEmailAnswerRequestCode());
                    }
                    break;
                case R.id.clSetup_Phone_Bg:
                    // The phone path has no isLockPhone branch; it always asks a stored question
                    // first.
                    if (questions == null || questions.size() < 3) {
                        showToast("请设置安全问答后再进行！");
                        return;
                    }
                    random = new Random();
                    randomIndex = random.nextInt(2) + 1;
                    answerIndex = randomIndex;
                    hintText = questions.get(randomIndex);
                    intent = new Intent(SettingsActivity.this, InputDialogActivity.class);
                    intent.putExtra("title", "修改手机号，需要安全问答验证");
                    intent.putExtra("hint", hintText);
                    // The answer returns under the phone answer code and reaches checkAnswer with
                    // type 2.
                    startActivityForResult(intent, app.getPhoneAnswerRequestCode());
                    break;
                case R.id.clSetup_Que_Bg:
                    // Null or empty means no questions are stored, so setting them up starts;
                    // otherwise the delete flow opens.
                    if (questions == null || questions.size() == 0) {
                        intent = new Intent(SettingsActivity.this, BindQuestionActivity.class);
                        startActivityForResult(intent, app.getBindQuestionRequestCode());
                    } else {
                        intent = new Intent(SettingsActivity.this, DelQuePhoneCodeActivity.class);
                        // Passes the phone label's current text, which is "未绑定", a masked number
                        // from loadSettings, or the masked value written after a phone bind
                        // result.
                        intent.putExtra("phone", phoneStatus.getText().toString());
                        startActivityForResult(intent, app.getDelQuestionRequestCode());
                    }
                    break;
                case R.id.clSetup_About:
                    openActivity(AboutActivity.class);
                    break;
            }
        }
    }

    /**
     * type 1 means email and type 2 means phone, as the callers pass them. On Code 1 the matching
     * bind screen opens; otherwise the server's Info is shown. The request runs on a worker
     * thread.
     */
    private void checkAnswer(String ans, int type) {
        // For an email check on question 1 the body reads
        // &token=...&pAns=...&pAnsIndex=1&pStyle=1; the token and answer are URL-encoded, the two
        // integers are not.
        String postData = "&token=" + TextUtil.encodeUrl(app.getUserToken());
        postData += "&pAns=" + TextUtil.encodeUrl(ans);
        postData += "&pAnsIndex=" + this.answerIndex;
        postData += "&pStyle=" + type;
        // The request runs on a worker thread, and the reply is read back on the UI thread.
        final String postBody = postData;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the reply is parsed only inside the UI runnable.
                final String strJson = app.postRequest("getdatauser?action=UserQueCheck", postBody);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            // Info is read before Code is tested, so a reply lacking Info lands in
                            // the catch and shows the generic error even when Code is 1.
                            JSONObject json = new JSONObject(strJson);
                            int code = json.getInt("Code");
                            String msg = json.getString("Info");
                            if(code == 1)
                            {
                                // Any type other than 1 opens the phone bind screen.
                                if(type == 1)
                                {
                                    Intent intent = new Intent(SettingsActivity.this, BindEmailActivity.class);
                                    startActivityForResult(intent, app.getBindEmailRequestCode());
                                }
                                else
                                {
                                    Intent intent = new Intent(SettingsActivity.this, BindPhoneActivity.class);
                                    startActivityForResult(intent, app.getBindPhoneRequestCode());
                                }
                            }
                            else
                                showToast(msg);
                        }
                        catch(Exception ex)
                        {
                            showToast("验证出错了！!");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Each view gets a fresh listener, and the five row layouts are also kept in fields.
     */
    private void bindClickListeners() {
        ((ConstraintLayout)findViewById(R.id.clSetup_Back)).setOnClickListener(new SettingsClickListener());
        userLayout = (ConstraintLayout)findViewById(R.id.clSetup_User);
        userLayout.setOnClickListener(new SettingsClickListener());
        pwdLayout = (ConstraintLayout)findViewById(R.id.clSetup_UserPwd_Bg);
        pwdLayout.setOnClickListener(new SettingsClickListener());
        emailLayout = (ConstraintLayout)findViewById(R.id.clSetup_Email_Bg);
        emailLayout.setOnClickListener(new SettingsClickListener());
        phoneLayout = (ConstraintLayout)findViewById(R.id.clSetup_Phone_Bg);
        phoneLayout.setOnClickListener(new SettingsClickListener());
        queLayout = (ConstraintLayout)findViewById(R.id.clSetup_Que_Bg);
        queLayout.setOnClickListener(new SettingsClickListener());
        ((Button)findViewById(R.id.btnSetup_Exit)).setOnClickListener(new SettingsClickListener());
        ((ConstraintLayout)findViewById(R.id.clSetup_About)).setOnClickListener(new SettingsClickListener());
    }

    /**
     * avatarView is looked up here rather than in onCreate, and onRestart draws into it, so this
     * must have run first. Any exception shows a toast and closes the screen.
     */
    private void loadSettings() {
        try {
            avatarView = (RoundImageView)findViewById(R.id.imgUserPic);
            String photo = app.user.userPicUrl;
            if(!TextUtils.isEmpty(photo))
                Glide.with(this)
                        .load(photo)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(avatarView);
            ((TextView)findViewById(R.id.tvSetup_UserNick)).setText(app.user.userNick);
            ((TextView)findViewById(R.id.tvSetup_Account)).setText(app.user.userName);
            // For each of the four flags read below, only a value of exactly 1 counts as set or
            // bound.
            boolean pwdBind = app.user.isLockPass == 1;
            TextView pwdView = (TextView)findViewById(R.id.tvSetup_Pwd_Status);
            if (pwdBind)
                pwdView.setText("已设置");
            else
                pwdView.setText("未设置");
            boolean emailBind = app.user.isLockEmail == 1;
            TextView emailView = (TextView)findViewById(R.id.tvSetup_Email_Status);
            if (!emailBind) {
                    emailView.setText("未绑定");
            } else {
                // Email and phone use different maskText argument pairs; onActivityResult repeats
                // the same pairs so the labels look alike after a bind.
                String maskText = TextUtil.maskText(app.user.userEmail, 12, 1);
                emailView.setText(maskText);
            }
            boolean phoneBind = app.user.isLockPhone == 1;
            // Kept as a field because the question-delete flow passes its text on.
            phoneStatus = (TextView)findViewById(R.id.tvSetup_Phone_Status);
            if (!phoneBind) {
                    phoneStatus.setText("未绑定");
            } else {
                String maskPhone = TextUtil.maskText(app.user.userPhone, 8, 3);
                phoneStatus.setText(maskPhone);
            }
            boolean queBind = app.user.isLockQuestion == 1;
            TextView queView = (TextView)findViewById(R.id.tvSetup_Que_Status);
            if (queBind) {
                queView.setText("已设置");
                String que = app.user.question;
                // que is a "|"-separated list. split keeps empty middle entries but drops
                // trailing empty ones, so "a||c" yields three items and "a|b|" yields two.
                String[] parts = que.split("\\|");
                // A new list replaces any earlier one; a null question string throws at the split
                // above and takes the catch below.
                questions = new ArrayList<>();
                for (String item : parts) {
                    questions.add(item);
                }
            } else {
                queView.setText("未设置");
            }
            ((SwitchCompat)findViewById(R.id.scSetup_Sys_Sound)).setChecked(true);
            ((SwitchCompat)findViewById(R.id.scSetup_Sys_Vibrate)).setChecked(true);
        } catch (Exception ex) {
            showToast("读取数据错误，进入设置失败！");
            finish();
        }
    }

    protected void onBackClick(View v) {
        finish();
    }

    protected void onExitClick(View v) {
        // Stores three empty strings through app.saveUser, starts MainActivity through app with no
        // extras, and closes settings.
        app.saveUser("", "", "");
        app.startActivityWithExtras(MainActivity.class, null);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Each branch acts only when resultCode is 1; any exception shows one toast and leaves
            // the labels as they were.
            if (requestCode == app.getEditPwdRequestCode()) {
                if (resultCode == 1) {
                    TextView pwdView = (TextView)findViewById(R.id.tvSetup_Pwd_Status);
                    pwdView.setText("已设置");
                }
            } else if (requestCode == app.getBindEmailRequestCode()) {
                if (resultCode == 1) {
                    // Masked with the same arguments as in loadSettings so the label keeps one
                    // format.
                    String email = data.getStringExtra("email");
                    email = TextUtil.maskText(email, 12, 1);
                    TextView emailView = (TextView)findViewById(R.id.tvSetup_Email_Status);
                    emailView.setText(email);
                }
            } else if (requestCode == app.getEmailAnswerRequestCode()) {
                if (resultCode == 1) {
                    String ans = data.getStringExtra("sel");
                    // Type 1 makes checkAnswer open the email bind screen on success.
                    checkAnswer(ans, 1);
                }
            } else if (requestCode == app.getBindPhoneRequestCode()) {
                if (resultCode == 1) {
                    // The bound number returns as the "phone" extra and is masked like in
                    // loadSettings.
                    String phone = data.getStringExtra("phone");
                    phone = TextUtil.maskText(phone, 8, 3);
                    TextView phoneView = (TextView)findViewById(R.id.tvSetup_Phone_Status);
                    phoneView.setText(phone);
                }
            } else if (requestCode == app.getPhoneAnswerRequestCode()) {
                if (resultCode == 1) {
                    String ans = data.getStringExtra("sel");
                    checkAnswer(ans, 2);
                }
            } else if (requestCode == app.getBindQuestionRequestCode()) {
                if (resultCode == 1) {
                    String que = data.getStringExtra("que");
                    // Parsed the same way as in loadSettings, so later email and phone taps see
                    // the new questions at once.
                    String[] parts = que.split("\\|");
                    questions = new ArrayList<>();
                    for (String item : parts) {
                        questions.add(item);
                    }
                    TextView queView = (TextView)findViewById(R.id.tvSetup_Que_Status);
                    queView.setText("已设置");
                }
            } else if (requestCode == app.getDelQuestionRequestCode()) {
                if (resultCode == 1) {
                    String setup = data.getStringExtra("setup");
                    TextView queView = (TextView)findViewById(R.id.tvSetup_Que_Status);
                    queView.setText("未设置");
                    // A setup value of "1" asks for new questions straight away; a null setup
                    // extra throws and shows the toast.
                    if (setup.equals("1")) {
                        Intent intent = new Intent(SettingsActivity.this, BindQuestionActivity.class);
                        startActivityForResult(intent, app.getBindQuestionRequestCode());
                    }
                    // The bind screen's result is delivered only after this method returns, so
                    // clearing now does not wipe the questions it sends back.
                    questions.clear();
                }
            }
        } catch (Exception ex) {
            showToast("返回操作出错了！");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Listeners are bound before loadSettings, which may finish the activity if reading
        // app.user fails.
        bindClickListeners();
        loadSettings();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the avatar from app.user.userPicUrl each time the activity returns from being
        // stopped. It relies on avatarView having been assigned in loadSettings. Unlike
        // loadSettings, there is no empty check here.
        Glide.with(this).load(app.user.userPicUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(avatarView);
    }
}
