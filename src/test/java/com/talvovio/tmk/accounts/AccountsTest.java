package com.talvovio.tmk.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talvovio.tmk.ShopTest;

import org.robolectric.shadows.ShadowActivity;

/** The accounts tests' base: waits for started screens by class. */
abstract class AccountsTest extends ShopTest {
    /** Waits until a screen of this class has been started (for a result or not) and returns its intent. */
    protected Intent started(Activity a, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
                if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(cls.getName())) found[0] = r.intent;
            return found[0] != null;
        });
        return found[0];
    }
}
