/*
 * Covers log-out and About, both reached from Settings. Logging out clears the token in memory and
 * in the Tmk_User preferences, returns to MainActivity, and makes MyActivity ask for log-in again.
 * About shows the manifest version. Its comment button either opens the app's market page in an
 * installed store or shows a failure toast when no store can take the intent.
 */
package com.talvovio.tmk.accounts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ui.AboutActivity;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.MainActivity;
import com.talvovio.tmk.ui.MyActivity;
import com.talvovio.tmk.ui.uc.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 6: log out from Settings, and About (reached from Settings). */
public class SettingsAccountTest extends AccountsTest {
    @Test
    public void logOutClearsTheSavedUserAndMyAsksForLogInAgain() throws Exception {
        login("13800000001", "buyer123");
        MyActivity my = open(MyActivity.class);
        waitUntil(() -> "13800000001".equals(((TextView) my.findViewById(R.id.tvAccount)).getText().toString()));
        my.findViewById(R.id.imgMy_Setup).performClick();
        SettingsActivity settings = open(SettingsActivity.class, started(my, SettingsActivity.class));
        assertEquals("13800000001", ((TextView) settings.findViewById(R.id.tvSetup_Account)).getText().toString());

        settings.findViewById(R.id.btnSetup_Exit).performClick();
        started(settings, MainActivity.class);
        assertEquals("", app.getUserToken());
        // The default given is null, so reading "" shows the key was written as empty rather than
        // removed.
        assertEquals("", app.getSharedPreferences("Tmk_User", 0).getString("userToken", null));
        started(open(MyActivity.class), LoginActivity.class);
    }

    @Test
    public void aboutShowsTheManifestVersionAndOpensAStoreToComment() throws Exception {
        login("13800000001", "buyer123");
        SettingsActivity settings = open(SettingsActivity.class);
        settings.findViewById(R.id.clSetup_About).performClick();
        AboutActivity about = open(AboutActivity.class, started(settings, AboutActivity.class));
        assertEquals("版本号：V1.0", ((TextView) about.findViewById(R.id.tvAbout_Version)).getText().toString());

        // With activity checking on, starting an intent that nothing resolves fails as on a
        // device. With no store installed, the app must show its failure toast.
        shadowOf(app).checkActivities(true);
        about.findViewById(R.id.clAbout_Comment_Bg).performClick();
        assertEquals("找不到安装来源，打开评论失败！", ShadowToast.getTextOfLatestToast());

        // With the second of the three stores installed, the market page opens there.
        ComponentName store = new ComponentName("com.hiapk.marketpho", "com.hiapk.marketpho.Details");
        // A store activity is registered with a VIEW filter for the market scheme. The started
        // intent must name exactly that store's package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        about.findViewById(R.id.clAbout_Comment_Bg).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        // The market link is built from the app's own package name.
        assertEquals(Uri.parse("market://details?id=com.talvovio.tmk"), view.getData());
        assertEquals("com.hiapk.marketpho", view.getPackage());
    }
}
