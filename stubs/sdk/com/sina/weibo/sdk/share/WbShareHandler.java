// Stand-in for the Weibo SDK's WbShareHandler (not the real Weibo SDK): no Weibo app is reached.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

import java.util.ArrayList;
import java.util.List;

/** A share is recorded in {@link #shared} and reported as done to the activity's WbShareCallback. */
public class WbShareHandler {
    /** Every message passed to shareMessage, oldest first. */
    public static final List<WeiboMultiMessage> shared = new ArrayList<>();

    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public void registerApp() {
    }

    public void setProgressColor(int color) {
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        shared.add(message);
        if (activity instanceof WbShareCallback) {
            ((WbShareCallback) activity).onWbShareSuccess();
        }
    }

    /** shareMessage reports at once, so no Weibo screen sends a result back. */
    public void doResultIntent(Intent intent, WbShareCallback callback) {
    }
}
