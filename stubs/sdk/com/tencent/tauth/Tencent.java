// Stand-in for the QQ SDK's Tencent class (not the real QQ SDK): no QQ app is reached.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * QQ login and sharing. Login fails with "QQ不可用" unless a test has signed an account in with
 * {@link #setAccount}; a share is recorded in {@link #shared} and reported as complete.
 */
public class Tencent {
    /** Lifetime in seconds of the tokens the stand-in hands out. */
    private static final String EXPIRES_IN = "7776000";

    private static String accountOpenId, accountToken, accountNickname, accountFigureUrl;

    /** Every Bundle passed to shareToQQ, oldest first. */
    public static final List<Bundle> shared = new ArrayList<>();

    /** Signs a QQ account in for the next logins; a null openId signs it out. */
    public static void setAccount(String openId, String accessToken, String nickname, String figureUrl) {
        accountOpenId = openId;
        accountToken = accessToken;
        accountNickname = nickname;
        accountFigureUrl = figureUrl;
    }

    /** The signed-in account's profile as get_user_info answers it, or null if the token is not that account's. */
    public static JSONObject profileOf(QQToken token) {
        if (accountOpenId == null || !accountOpenId.equals(token.getOpenId())
                || accountToken == null || !accountToken.equals(token.getAccessToken())) {
            return null;
        }
        Map<String, Object> profile = new HashMap<>();
        profile.put("ret", 0);
        profile.put("msg", "");
        profile.put("nickname", accountNickname);
        profile.put("figureurl_1", accountFigureUrl);
        profile.put("gender", "");
        return new JSONObject(profile);
    }

    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        if (accountOpenId == null) {
            listener.onError(new UiError(-1, "QQ不可用", "未安装QQ，无法登录"));
            return;
        }
        token.setOpenId(accountOpenId);
        token.setAccessToken(accountToken, EXPIRES_IN);
        Map<String, Object> result = new HashMap<>();
        result.put("ret", 0);
        result.put("openid", accountOpenId);
        result.put("access_token", accountToken);
        result.put("expires_in", EXPIRES_IN);
        listener.onComplete(new JSONObject(result));
    }

    public void logout(Context context) {
        token.setAccessToken(null, "0");
        token.setOpenId(null);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        shared.add(new Bundle(params));
        Map<String, Object> result = new HashMap<>();
        result.put("ret", 0);
        listener.onComplete(new JSONObject(result));
    }

    /** Login and share report at once, so no QQ screen returns a result to hand on. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
