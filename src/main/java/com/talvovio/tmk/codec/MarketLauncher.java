/*
 * Opens an app store's details page for an app id, optionally limited to one store app by package
 * name; an empty id does nothing.
 */
package com.talvovio.tmk.codec;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class MarketLauncher {

    public static void openMarket(Context context, String marketId, String packageName) {
        if (TextUtils.isEmpty(marketId))
            return;
        Uri marketUri = Uri.parse("market://details?id="+marketId);
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        if (!TextUtils.isEmpty(packageName))
            intent.setPackage(packageName);
        // NEW_TASK lets this start from a non-Activity context such as an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
