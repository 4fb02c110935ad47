// Stand-in for the Weibo SDK's SsoHandler (not the real Weibo SDK): no Weibo app is reached.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

/** Weibo sign-in. It fails with "微博不可用" unless a test has signed an account in with {@link #setAccount}. */
public class SsoHandler {
    private static String accountUid, accountToken;

    /** Signs a Weibo account in for the next authorizations; a null uid signs it out. */
    public static void setAccount(String uid, String accessToken) {
        accountUid = uid;
        accountToken = accessToken;
    }

    public SsoHandler(Activity activity) {
    }

    public void authorize(WbAuthListener listener) {
        if (accountUid == null) {
            listener.onFailure(new WbConnectErrorMessage("微博不可用"));
        } else {
            listener.onSuccess(new Oauth2AccessToken(accountUid, accountToken));
        }
    }

    /** authorize reports at once, so no Weibo screen returns a result to hand on. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
