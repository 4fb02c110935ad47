/*
 * Exercises the log-in screen. Local checks put their error on the account or password field
 * before any request. Server refusals and an unreachable server show on a field too, and the
 * screen stays open with no token saved. A successful log-in stores the user in the Tmk_User
 * preferences, returns result 1 to the screen that asked, and fills the account field of the next
 * log-in screen. A token the server refuses sends the user back to log in.
 */
package com.talvovio.tmk.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.MyActivity;

import org.junit.Test;

/** Job 1: log in with account and password (LoginActivity). */
public class LoginTest extends AccountsTest {
    @Test
    public void fieldChecksAndServerErrorsShowOnTheirField() {
        LoginActivity login = open(LoginActivity.class);
        EditText account = login.findViewById(R.id.txtAccount), pwd = login.findViewById(R.id.txtPwd);
        account.setText("");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入账号！", account.getError().toString());
        account.setText("13800000001");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入密码！", pwd.getError().toString());
        pwd.setText("12345");
        login.findViewById(R.id.btnLogin).performClick();
        // Five characters fail the 6 to 16 length rule locally, so no wait is needed.
        assertEquals("密码长度6-16位！", pwd.getError().toString());

        pwd.setText("wrong-pass");
        login.findViewById(R.id.btnLogin).performClick();
        // Unlike the checks above, these errors come back from the server on a worker thread, so
        // the looper is run until they show.
        waitUntil(() -> "密码错误".equals(String.valueOf(pwd.getError())));
        account.setText("13700000000");
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> "账号不存在".equals(String.valueOf(account.getError())));

        // A reply that is not the server's (here: nothing listens) shows its Info, not an exception text.
        app.setApiBaseUrl("https://localhost:1/app/");
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> "请求超时，请重试！".equals(String.valueOf(account.getError())));
        assertFalse(login.isFinishing());
        // A failed log-in leaves the saved token empty.
        assertEquals("", app.getUserToken());
    }

    @Test
    public void loginReturnsToTheScreenThatAskedWhichThenLoadsWithTheSavedToken() {
        MyActivity my = open(MyActivity.class);
        Intent ask = started(my, LoginActivity.class);

        LoginActivity login = open(LoginActivity.class, ask);
        ((EditText) login.findViewById(R.id.txtAccount)).setText("13800000001");
        ((EditText) login.findViewById(R.id.txtPwd)).setText("buyer123");
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultCode());
        String token = app.getSharedPreferences("Tmk_User", 0).getString("userToken", "");
        assertTrue(token.length() > 0);
        assertEquals("13800000001", app.getSharedPreferences("Tmk_User", 0).getString("userName", ""));

        // The result is delivered by hand. MyActivity then loads again with the saved token and
        // shows the account.
        shadowOf(my).receiveResult(ask, 1, shadowOf(login).getResultIntent());
        TextView account = my.findViewById(R.id.tvAccount);
        waitUntil(() -> "13800000001".equals(account.getText().toString()));
        // The next log-in screen starts with the saved account.
        assertEquals("13800000001", ((EditText) open(LoginActivity.class).findViewById(R.id.txtAccount)).getText().toString());
    }

    @Test
    public void aTokenTheServerRefusesSendsTheUserBackToLogIn() {
        // The server does not know this saved token, so MyActivity's load is refused and it starts
        // LoginActivity. started() fails the test if that never happens.
        app.saveUser("1", "13800000001", "no-such-token");
        started(open(MyActivity.class), LoginActivity.class);
    }
}
