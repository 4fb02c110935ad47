/*
 * Receives the result of a login UI flow and turns errors, cancellation and empty responses into
 * long toasts. Only a non-empty JSON response is handed to handleLoginResult, for subclasses to
 * process.
 */
package com.talvovio.tmk.base;

import android.content.Context;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class BaseLoginListener implements IUiListener {
    private Context context;

    /**
     * @param context Context used to show the result toasts
     */
    public BaseLoginListener(Context context) {
        this.context = context;
    }

    @Override
    public void onError(UiError uiError) {
        // The toast text includes the detail string carried by the error object.
        Toast.makeText(context, "onError:" + uiError.errorDetail, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onComplete(Object response) {
        if (response == null) {
            Toast.makeText(context, "登录失败", Toast.LENGTH_LONG).show();
            return;
        }
        // The response is treated as a JSONObject; an empty object counts as a failed login, the
        // same as a null one.
        JSONObject jsonResponse = (JSONObject) response;
        if (jsonResponse != null && jsonResponse.length() == 0) {
            Toast.makeText(context, "登录失败", Toast.LENGTH_LONG).show();
            return;
        }
        this.handleLoginResult((JSONObject) response);
    }

    // Called with a non-empty login response; subclasses override it
    protected void handleLoginResult(JSONObject response) {

    }

    @Override
    public void onCancel() {
        Toast.makeText(context, "取消登录", Toast.LENGTH_LONG).show();
    }
}
