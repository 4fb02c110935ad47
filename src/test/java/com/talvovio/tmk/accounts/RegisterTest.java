/*
 * Walks registration through its three screens against the test server. It covers a captcha image
 * that redraws on tap, local checks on the captcha and phone, a number already taken, a wrong SMS
 * code, and mismatched passwords. The new account then logs in, and the nickname must be stored on
 * the server. A second test uses RequestWatch to record which threads sent requests to the shop
 * host. None of them may be the main looper's thread.
 */
package com.talvovio.tmk.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.RequestWatch;
import com.talvovio.tmk.codec.CaptchaManager;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.RegCheckCodeActivity;
import com.talvovio.tmk.ui.RegSetupPwdActivity;
import com.talvovio.tmk.ui.RegisterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

/** Job 2: register (RegisterActivity → RegCheckCodeActivity → RegSetupPwdActivity), then log in. */
public class RegisterTest extends AccountsTest {
    @Test
    public void registerByPhoneAndSmsCodeThenLogIn() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.txtReg).performClick();
        RegisterActivity reg = open(RegisterActivity.class, started(login, RegisterActivity.class));
        ImageView img = reg.findViewById(R.id.imgVerCode);
        EditText phone = reg.findViewById(R.id.txtPhone), captcha = reg.findViewById(R.id.txtVerCode);
        Bitmap first = ((BitmapDrawable) img.getDrawable()).getBitmap();
        img.performClick();
        // assertNotSame compares identity, so tapping the image must draw a new bitmap, not only
        // change the code.
        assertNotSame(first, ((BitmapDrawable) img.getDrawable()).getBitmap());
        // Next stays disabled while the captcha field is empty. Any typed text enables it, even
        // the wrong "####" below.
        assertTrue(!reg.findViewById(R.id.btnNext).isEnabled());

        captcha.setText("####");
        assertTrue(reg.findViewById(R.id.btnNext).isEnabled());
        reg.findViewById(R.id.btnNext).performClick();
        assertEquals("验证码输入错误！", ShadowToast.getTextOfLatestToast());
        // The expected code comes from the CaptchaManager singleton, which holds the code last
        // drawn. It is typed upper-cased, so the comparison must accept it in that case.
        captcha.setText(CaptchaManager.getInstance().getCode().toUpperCase());
        // Seven digits are rejected locally, with the error on the phone field and no request
        // sent.
        phone.setText("1380000");
        reg.findViewById(R.id.btnNext).performClick();
        assertEquals("手机号输入不正确！", phone.getError().toString());
        phone.setText("13800000001");
        reg.findViewById(R.id.btnNext).performClick();
        // 13800000001 already exists on the server, so this refusal arrives asynchronously and the
        // test waits for it.
        waitUntil(() -> "该手机号已注册".equals(String.valueOf(phone.getError())));
        phone.setText("13700000009");
        reg.findViewById(R.id.btnNext).performClick();
        RegCheckCodeActivity check = open(RegCheckCodeActivity.class, started(reg, RegCheckCodeActivity.class));
        assertEquals("13700000009", ((TextView) check.findViewById(R.id.txtCheck_Code_Phone)).getText().toString());
        TextView resend = check.findViewById(R.id.txtSendCode);
        // The code screen sends an SMS as soon as it opens. The disabled countdown shows it was
        // sent, so lastCode below has a value.
        waitUntil(() -> resend.getText().toString().matches("5\\d秒后重新获取") && !resend.isEnabled());
        String code = ShopServer.lastCode("13700000009");
        EditText codeEdit = check.findViewById(R.id.edtCheck_Code);
        codeEdit.setText(code.equals("111111") ? "222222" : "111111");
        check.findViewById(R.id.btnNext_Code).performClick();
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        codeEdit.setText(code);
        check.findViewById(R.id.btnNext_Code).performClick();
        RegSetupPwdActivity setup = open(RegSetupPwdActivity.class, started(check, RegSetupPwdActivity.class));
        ((EditText) setup.findViewById(R.id.edtNick)).setText("新买家");
        ((EditText) setup.findViewById(R.id.edtInput_Pwd)).setText("new&pass1");
        ((EditText) setup.findViewById(R.id.edtInput_Pwd_Re)).setText("new&pass2");
        setup.findViewById(R.id.btnOK).performClick();
        assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
        ((EditText) setup.findViewById(R.id.edtInput_Pwd_Re)).setText("new&pass1");
        setup.findViewById(R.id.btnOK).performClick();
        Intent toLogin = started(setup, LoginActivity.class);
        assertTrue(setup.isFinishing());

        LoginActivity again = open(LoginActivity.class, toLogin);
        ((EditText) again.findViewById(R.id.txtAccount)).setText("13700000009");
        ((EditText) again.findViewById(R.id.txtPwd)).setText("new&pass1");
        again.findViewById(R.id.btnLogin).performClick();
        waitUntil(again::isFinishing);
        assertEquals("13700000009", app.getUserName());
        // ShopServer.state() dumps the server's data. The nickname in its users list proves setup
        // sent it along with the password.
        String users = new JSONObject(ShopServer.state()).getJSONArray("users").toString();
        assertTrue(users.contains("新买家"));
    }

    @Test
    public void registrationRequestsRunOffTheMainThread() throws Exception {
        // Android refuses network access on the main thread: note the threads that sent shop requests
        try (RequestWatch shop = new RequestWatch(uri -> uri.getHost().equals("m.shop-api.example"), false)) {
            RegisterActivity reg = open(RegisterActivity.class);
            ((EditText) reg.findViewById(R.id.txtVerCode)).setText(CaptchaManager.getInstance().getCode());
            ((EditText) reg.findViewById(R.id.txtPhone)).setText("13700000008");
            reg.findViewById(R.id.btnNext).performClick();
            RegCheckCodeActivity check = open(RegCheckCodeActivity.class, started(reg, RegCheckCodeActivity.class));
            TextView resend = check.findViewById(R.id.txtSendCode);
            // Waiting for the disabled resend link ensures the code request went out before
            // lastCode is read.
            waitUntil(() -> !resend.isEnabled());
            ((EditText) check.findViewById(R.id.edtCheck_Code)).setText(ShopServer.lastCode("13700000008"));
            check.findViewById(R.id.btnNext_Code).performClick();
            started(check, RegSetupPwdActivity.class);
            // Android refuses network access from the main thread, so no request may have been
            // sent from the main looper's thread.
            assertFalse(shop.senders.contains(Looper.getMainLooper().getThread()));
        }
    }
}
