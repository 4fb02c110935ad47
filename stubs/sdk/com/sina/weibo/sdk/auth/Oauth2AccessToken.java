// Stand-in for the Weibo SDK's Oauth2AccessToken (not the real Weibo SDK).
package com.sina.weibo.sdk.auth;

import android.text.TextUtils;

public class Oauth2AccessToken {
    private final String uid, token;

    public Oauth2AccessToken(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token);
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    /** The stand-in hands out no refresh token. */
    public String getRefreshToken() {
        return "";
    }
}
