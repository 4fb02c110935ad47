// Stand-in for the Weibo SDK's AccessTokenKeeper (not the real Weibo SDK).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AccessTokenKeeper {
    /** Keeps the token in the app's preferences. */
    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        context.getSharedPreferences("weibo_token", Context.MODE_PRIVATE).edit()
                .putString("uid", token.getUid())
                .putString("access_token", token.getToken())
                .apply();
    }
}
