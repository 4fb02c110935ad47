// Stand-in for the QQ SDK's UserInfo (not the real QQ SDK): answers from the account a test set.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        JSONObject profile = Tencent.profileOf(token);
        if (profile == null) {
            listener.onError(new UiError(-1, "QQ不可用", "QQ未登录"));
        } else {
            listener.onComplete(profile);
        }
    }
}
