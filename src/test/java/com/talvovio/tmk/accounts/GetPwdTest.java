/*
 * Drives password recovery through its two screens against the test server. Each check is met in
 * turn: an empty account, an unknown number, a missing code, a wrong code, mismatched passwords,
 * and finally success. After that the old password is refused and the new one logs in. A second
 * test binds an email containing a plus sign to a user and checks that the recovery screen can
 * still send it a code.
 */
package com.talvovio.tmk.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.ui.GetPwdActivity;
import com.talvovio.tmk.ui.GetPwdNewActivity;
import com.talvovio.tmk.ui.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import stubserver.ShopServer;

/** Job 3: recover a password (GetPwdActivity → GetPwdNewActivity). */
public class GetPwdTest extends AccountsTest {
    @Test
    public void codeToThePhoneSetsANewPasswordAndTheOldOneStopsWorking() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.txtGetPwd).performClick();
        // started() returns the intent the login screen launched, so the recovery screen opens
        // with whatever extras the app put in it.
        GetPwdActivity get = open(GetPwdActivity.class, started(login, GetPwdActivity.class));
        Button send = get.findViewById(R.id.btnGetPwd_Send);
        EditText account = get.findViewById(R.id.edtGetPwd_Account), code = get.findViewById(R.id.edtGetPwd_Code);
        send.performClick();
        assertEquals("请输入您的手机号码/邮箱！", ShadowToast.getTextOfLatestToast());
        account.setText("13799999999");
        send.performClick();
        waitUntil(() -> "发送验证码失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        account.setText("13800000002");
        send.performClick();
        waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // After a send, the button counts down with a number in the fifties and stays disabled.
        // The pattern accepts any value from 50 to 59, so how far the looper's clock has run does
        // not matter.
        waitUntil(() -> send.getText().toString().matches("5\\d秒后重新获取") && !send.isEnabled());

        get.findViewById(R.id.btnGetPwd_Next).performClick();
        assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast());
        String sent = ShopServer.lastCode("13800000002");
        // lastCode gives the code the server issued for this number. The typed code is chosen so
        // it can never equal that code.
        code.setText(sent.equals("111111") ? "222222" : "111111");
        get.findViewById(R.id.btnGetPwd_Next).performClick();
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        code.setText(sent);
        get.findViewById(R.id.btnGetPwd_Next).performClick();
        Intent toNew = started(get, GetPwdNewActivity.class);

        GetPwdNewActivity set = open(GetPwdNewActivity.class, toNew);
        EditText pwd = set.findViewById(R.id.edtGetPwd_New), again = set.findViewById(R.id.edtGetPwd_RePwd);
        pwd.setText("fresh-pass9");
        again.setText("fresh-pass8");
        set.findViewById(R.id.btnGetPwd_New_Ok).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        again.setText("fresh-pass9");
        set.findViewById(R.id.btnGetPwd_New_Ok).performClick();
        Intent toDialog = started(set, DialogActivity.class);
        DialogActivity dialog = open(DialogActivity.class, toDialog);
        assertEquals("密码设置成功", ((TextView) dialog.findViewById(R.id.tvDlg_Msg)).getText().toString());
        dialog.findViewById(R.id.btnDlg_Ok).performClick();
        // Robolectric does not deliver results on its own. The dialog's result is fed to the
        // new-password screen, which sets result 1; that result is then fed to the first screen,
        // which must finish.
        shadowOf(set).receiveResult(toDialog, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals(1, shadowOf(set).getResultCode());
        shadowOf(get).receiveResult(toNew, 1, shadowOf(set).getResultIntent());
        assertTrue(get.isFinishing());

        // Code 0 for the old password shows the change was stored on the server, not just accepted
        // by the screen.
        assertEquals(0, new JSONObject(app.postRequest("getdata?action=LoginIn&", "pUserName=13800000002&pUserPass=buyer234")).getInt("Code"));
        login("13800000002", "fresh-pass9");
        assertEquals("13800000002", app.getUserName());
    }

    @Test
    public void anEmailWithAPlusSignGetsItsCode() throws Exception {
        String mail = "wang+shop@example.com";
        login("13800000002", "buyer234");
        String token = "&token=" + app.getUserToken();
        // The address is URL-encoded because a raw '+' in a form body reads as a space. The check
        // call then confirms the binding with the code the server recorded.
        String checkId = new JSONObject(app.postRequest("getdatauser?action=UserBindEmailSend", token + "&pUserEmail=" + URLEncoder.encode(mail, "utf-8"))).getString("Info");
        app.postRequest("getdatauser?action=UserBindEmailCheck", token + "&pCheckId=" + checkId + "&pUserEmailRand=" + ShopServer.lastCode(mail));

        GetPwdActivity get = open(GetPwdActivity.class);
        ((EditText) get.findViewById(R.id.edtGetPwd_Account)).setText(mail);
        get.findViewById(R.id.btnGetPwd_Send).performClick();
        // Any toast that mentions the code ends the wait, including a failure. The assertEquals
        // then reports which one appeared.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("验证码"));
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
    }
}
