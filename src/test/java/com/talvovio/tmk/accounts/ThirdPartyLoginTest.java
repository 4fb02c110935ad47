/*
 * Drives the app's third-party log-in flows under Robolectric, with the QQ and Weibo accounts set
 * through the static setAccount calls and WeChat answers built as real SDK intents. Each test
 * opens LoginActivity, taps a provider icon and follows the result: either straight to a logged-in
 * account or through BindPhoneActivity, whose result is fed back to LoginActivity. The assertions
 * check the app's state (user name, dataBundle, lastMessage) and the server's users table read
 * through ShopServer.state(). For WeChat, LoginActivity is paused while WXEntryActivity handles
 * the answer and only acts on it when resumed, so the pause/resume order in those tests matters.
 */
package com.talvovio.tmk.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.talvovio.tmk.R;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.uc.BindPhoneActivity;
import com.talvovio.tmk.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ShopServer;

/** Job 4: QQ and Weibo log-in through their stand-ins, WeChat through the real SDK, and LoginOther's bind-phone path. */
public class ThirdPartyLoginTest extends AccountsTest {
    @After
    public void signOut() {
        // The provider accounts are static, so they are cleared after every test; otherwise a
        // later test's first tap would find an account already signed in and skip the error toast
        // it expects.
        Tencent.setAccount(null, null, null, null);
        SsoHandler.setAccount(null, null);
    }

    @Test
    public void qqLoginOfANewAccountBindsAPhoneByCodeAndLogsIn() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.imgLogin_Qq).performClick();
        // With no QQ account set, the tap fails at once and only toasts; nothing is started.
        assertEquals("onError:未安装QQ，无法登录", ShadowToast.getTextOfLatestToast());

        Tencent.setAccount("qq-open-7", "qq-token-7", "QQ买家", "https://p.picservice.example/img/qq7.png");
        login.findViewById(R.id.imgLogin_Qq).performClick();
        // A QQ account the server does not know leads to BindPhoneActivity, with isLogin "1"
        // marking it as part of log-in.
        Intent toBind = started(login, BindPhoneActivity.class);
        assertEquals("1", toBind.getStringExtra("isLogin"));
        BindPhoneActivity bind = open(BindPhoneActivity.class, toBind);
        ((EditText) bind.findViewById(R.id.edtUC_BindPhone_New)).setText("13700000007");
        bind.findViewById(R.id.btnUC_BindPhone_Send).performClick();
        // A disabled send button is taken as the point where the code request has gone through, so
        // ShopServer.lastCode can be read for that number.
        waitUntil(() -> !bind.findViewById(R.id.btnUC_BindPhone_Send).isEnabled());
        ((EditText) bind.findViewById(R.id.edtUC_BindPhone_Code)).setText(ShopServer.lastCode("13700000007"));
        bind.findViewById(R.id.btnUC_BindPhone).performClick();
        assertEquals(1, shadowOf(bind).getResultCode());

        // Robolectric does not pass results between activities, so the bind screen's result code 1
        // and intent are handed to LoginActivity by hand.
        shadowOf(login).receiveResult(toBind, 1, shadowOf(bind).getResultIntent());
        waitUntil(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultCode());
        assertEquals("13700000007", app.getUserName());
        JSONObject user = user("13700000007");
        assertEquals("QQ买家", user.getString("UserNick"));
        // The new user carries one bind entry: provider number 1 joined with a colon to the QQ
        // open id.
        assertEquals("[\"1:qq-open-7\"]", user.getJSONArray("Binds").toString());
    }

    @Test
    public void weiboLoginReadsTheProfileAndAsksToBindAPhone() {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.imgLogin_Wb).performClick();
        assertEquals("微博授权失败！", ShadowToast.getTextOfLatestToast());

        // Weibo only needs a uid and a token; with them set, the next tap reads the profile and
        // goes to phone binding without closing LoginActivity.
        SsoHandler.setAccount("5001", "wb-token-1");
        login.findViewById(R.id.imgLogin_Wb).performClick();
        assertEquals("1", started(login, BindPhoneActivity.class).getStringExtra("isLogin"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void weChatAnswersWithACodeThatLogsInABoundAccount() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        c.get().findViewById(R.id.imgLogin_Wx).performClick();
        assertEquals("您还未安装微信！", ShadowToast.getTextOfLatestToast());

        // WeChat comes to the front, then answers the app's WXEntryActivity.
        c.pause();
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, weChatAuth(BaseResp.ErrCode.ERR_OK, "wx-code-bound")).setup().get();
        // WXEntryActivity finishes itself once the code has been exchanged and the profile stored
        // in app.dataBundle.
        waitUntil(wx::isFinishing);
        assertEquals("微信老用户", app.dataBundle.getString("nickname"));
        c.resume();
        waitUntil(c.get()::isFinishing);
        assertEquals(1, shadowOf(c.get()).getResultCode());
        assertEquals("13800000001", app.getUserName());

        ActivityController<LoginActivity> c2 = Robolectric.buildActivity(LoginActivity.class).setup().pause();
        // A cancelled answer carries no code; the message and the still-open LoginActivity only
        // appear after resume.
        Robolectric.buildActivity(WXEntryActivity.class, weChatAuth(BaseResp.ErrCode.ERR_USER_CANCEL, null)).setup();
        c2.resume();
        assertEquals("您已取消微信登录！", ShadowToast.getTextOfLatestToast());
        assertFalse(c2.get().isFinishing());
    }

    @Test
    public void aWeChatAccountWithoutAUnionIdLogsInByItsOpenId() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup().pause();
        // For this code the server gives an open id but no union id, so dataBundle keeps the open
        // id, and on resume LoginActivity asks for phone binding instead of logging in.
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, weChatAuth(BaseResp.ErrCode.ERR_OK, "wx-code-app")).setup().get();
        waitUntil(wx::isFinishing);
        assertEquals("wx-open-app", app.dataBundle.getString("openid"));
        c.resume();
        assertEquals("1", started(c.get(), BindPhoneActivity.class).getStringExtra("isLogin"));
    }

    @Test
    public void aRefusedCodeAnExpiredTokenOrAFailedAnswerClosesTheWeChatScreen() throws Exception {
        // The server refuses this code, so the screen closes with the failure message and no
        // profile.
        WXEntryActivity refused = Robolectric.buildActivity(WXEntryActivity.class, weChatAuth(BaseResp.ErrCode.ERR_OK, "wx-code-none")).setup().get();
        waitUntil(refused::isFinishing);
        assertEquals("登录失败", app.lastMessage);

        app.lastMessage = "";
        WXEntryActivity expired = Robolectric.buildActivity(WXEntryActivity.class, weChatAuth(BaseResp.ErrCode.ERR_OK, "wx-code-bound")).setup().get();
        // The activity's private handler is read so the test can see when the token has arrived,
        // which is message what 1.
        Handler tokenIn = ReflectionHelpers.getField(expired, "handler");
        // Polls every 10 ms and gives up after 6000 tries, about 60 seconds.
        for (int i = 0; !tokenIn.hasMessages(1); i++) { assertTrue(i < 6000); Thread.sleep(10); } // the token is in
        // Resetting the server between the token and the profile request makes the profile request
        // fail, and dataBundle must then stay null.
        ShopServer.reset(); // the token just handed out is no longer known
        waitUntil(expired::isFinishing);
        assertEquals("登录失败", app.lastMessage);
        assertNull(app.dataBundle);

        WXEntryActivity failed = Robolectric.buildActivity(WXEntryActivity.class, weChatAuth(BaseResp.ErrCode.ERR_SENT_FAILED, null)).setup().get();
        // A failed send is handled inside setup, so the screen is already finishing without any
        // wait.
        assertTrue(failed.isFinishing());
    }

    /** The intent WeChat starts the app's WXEntryActivity with, carrying its answer to SendAuth.Req. */
    private Intent weChatAuth(int errCode, String code) {
        // Builds the SendAuth.Resp as WeChat would, with state set to the app's package name, and
        // flattens it into a Bundle.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = app.getPackageName();
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        // Besides the response, the intent carries the token, content, SDK level, sender package
        // and checksum extras that the WeChat SDK reads when WXEntryActivity hands it the intent.
        return new Intent().putExtras(b)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
    }

    private static JSONObject user(String name) throws Exception {
        // Scans the server's users array for an exact UserName match and returns null when none
        // matches.
        JSONArray users = new JSONObject(ShopServer.state()).getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("UserName").equals(name)) return users.getJSONObject(i);
        return null;
    }
}
