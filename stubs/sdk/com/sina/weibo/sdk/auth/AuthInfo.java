// Stand-in for the Weibo SDK's AuthInfo (not the real Weibo SDK).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
