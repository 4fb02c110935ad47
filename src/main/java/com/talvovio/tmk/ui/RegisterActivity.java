/*
 * First registration step. The user types a locally drawn image captcha and a phone number, and
 * the number is sent to the server to check whether it can register. The captcha comes from the
 * shared CaptchaManager, which both draws the bitmap and supplies the code onNextClick compares
 * against. When the server answers Code 1, the number is handed to RegCheckCodeActivity in a
 * "phone" extra.
 */
package com.talvovio.tmk.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.CaptchaManager;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private EditText verCodeInput;

    private TextView countryText;

    private EditText phoneInput;

    /**
     * Shared instance, used both to draw the image and, in onNextClick, to read the code to
     * compare with.
     */
    private CaptchaManager captcha;

    private ImageView captchaImage;

    /**
     * Latest captcha image, replaced on each tap of the image.
     */
    private Bitmap captchaBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        ((ImageView)findViewById(R.id.imgBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick(v);
            }
        });

        this.countryText = (TextView)findViewById(R.id.txtCountry);

        this.phoneInput = (EditText)findViewById(R.id.txtPhone);

        this.verCodeInput = (EditText)findViewById(R.id.txtVerCode);

        this.captchaImage = (ImageView)findViewById(R.id.imgVerCode);

        this.verCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // The IME next action submits the same way as the Next button.
                if (id == R.id.btnNext || id == EditorInfo.IME_ACTION_NEXT) {

                    onNextClick(v);

                    return true;
                }
                return false;
            }
        });

        final Button nextButton = (Button)findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick(v);
            }
        });

        this.verCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Next is enabled only while the trimmed captcha field is non-empty, so spaces
                // alone keep it disabled. Its background switches between the two rectangle
                // drawables to match.
                final String vercode = verCodeInput.getText().toString().trim();

                if (vercode.length() > 0) {

                    nextButton.setEnabled(true);
                    nextButton.setBackgroundResource(R.drawable.btn_rect_ok);
                } else {

                    nextButton.setEnabled(false);
                    nextButton.setBackgroundResource(R.drawable.btn_rect);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        this.captcha = CaptchaManager.getInstance();

        // Draws the first captcha when the screen opens; each tap on the image draws a new one.
        captchaBitmap = this.captcha.createBitmap();

        this.captchaImage.setImageBitmap(captchaBitmap); //设置Bitmap

        this.captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                captchaBitmap = captcha.createBitmap();
                captchaImage.setImageBitmap(captchaBitmap);
            }
        });
    }

    protected void onBackClick(View v) {

        finish();
    }

    /**
     * Validates in order and stops at the first problem: captcha empty, captcha mismatch, phone
     * empty, phone rejected by the base class isPhoneNumber. The captcha is compared ignoring
     * case, so "aB3x" matches "AB3X". Only then does it wait one second and post the number as
     * pUserName to the account check.
     */
    protected void onNextClick(final View v) {

        final String phone = this.phoneInput.getText().toString().trim();
        final String verCode = this.verCodeInput.getText().toString().trim();

        String auth = captcha.getCode();

        if (TextUtils.isEmpty(verCode)) {

            showToast("请输入验证码！");

            verCodeInput.setFocusable(true);
            verCodeInput.setFocusableInTouchMode(true);
            verCodeInput.requestFocus();
            verCodeInput.requestFocusFromTouch();
        } else if (!auth.toLowerCase().equals(verCode.toLowerCase())) {

            showToast("验证码输入错误！");

            verCodeInput.setFocusable(true);
            verCodeInput.setFocusableInTouchMode(true);
            verCodeInput.requestFocus();
            verCodeInput.requestFocusFromTouch();
        } else if (TextUtils.isEmpty(phone)) {

            showToast("请输入手机号码！");

            phoneInput.setFocusable(true);
            phoneInput.requestFocus();
            phoneInput.requestFocusFromTouch();
        } else if (!isPhoneNumber(phone)) {

            // An invalid number only gets an inline error on the phone field; focus is not
            // requested.
            phoneInput.setError("手机号输入不正确！");
            phoneInput.setFocusable(true);
        } else {

            showLoading("正在检测手机是否可注册");

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The request runs on a worker thread; its reply is handled back on this
                    // handler's (the main) thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String response = app.postRequest("getdata?action=RegCheckAccount&", "pUserName=" + phone);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    String retVal = response;
                                    hideLoading();

                                    // If the reply is not JSON with Code and Info, code stays 0
                                    // and retVal is still the raw response, which is then shown as
                                    // the phone field error.
                                    int code = 0;
                                    try
                                    {
                                        JSONObject json = new JSONObject(retVal);
                                        code = json.getInt("Code");
                                        retVal = json.getString("Info");
                                    }
                                    catch (Exception e) {
                                    }

                                    // Any code other than 1 keeps the user on this screen, with
                                    // the server's Info shown on the phone field.
                                    if (code != 1) {

                                        phoneInput.setError(retVal);
                                        phoneInput.setFocusable(true);
                                        phoneInput.requestFocus();
                                        phoneInput.requestFocusFromTouch();
                                    }
                                    else {

                                        // This activity is not finished, so going back from the
                                        // code screen returns here with the inputs kept.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("phone", phone);
                                        openActivity(RegCheckCodeActivity.class, bundle);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }, 1000);
        }
    }
}
