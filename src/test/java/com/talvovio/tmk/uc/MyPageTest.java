/*
 * Checks the my page (MyActivity), reached from the bottom navigation of MainActivity. The tests
 * cover the profile figures it loads, the screen each entry opens, and the switch between buyer
 * and seller centres. They also cover the redirect to login when there is no token, and how the
 * page handles profile replies it cannot read.
 */
package com.talvovio.tmk.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.MainActivity;
import com.talvovio.tmk.ui.MyActivity;
import com.talvovio.tmk.ui.uc.AccountRecordActivity;
import com.talvovio.tmk.ui.uc.BalanceActivity;
import com.talvovio.tmk.ui.uc.FavoriteActivity;
import com.talvovio.tmk.ui.uc.IntegralActivity;
import com.talvovio.tmk.ui.uc.IntegralRecordActivity;
import com.talvovio.tmk.ui.uc.InviteActivity;
import com.talvovio.tmk.ui.uc.MessageActivity;
import com.talvovio.tmk.ui.uc.SettingsActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 1: the my page (我的). */
public class MyPageTest extends UcTest {
    @Test
    public void homeMyTabShowsTheProfileAndEachEntryOpensItsScreen() throws Exception {
        login("13800000001", "buyer123");
        // Adds one favourite through the API first, so the favourites count should read 1.
        app.postRequest("getdatauser?action=AddFavorite", "&token=" + app.getUserToken() + "&pProId=101");
        MainActivity main = open(MainActivity.class);
        MyActivity my = tap(main, R.id.clBottom_Nav_My, MyActivity.class);
        // The nick and the count arrive from the server asynchronously, so both are awaited before
        // the other fields are checked.
        waitUntil(() -> text(my, R.id.tvUserNick).equals("买家小王") && text(my, R.id.tvMy_Fav).equals("1"));
        assertEquals("13800000001", text(my, R.id.tvAccount));
        // The buyer's balance of 100 and points of 50 are shown with two decimals.
        assertEquals("100.00", text(my, R.id.tvMy_Left));
        assertEquals("50.00", text(my, R.id.tvMy_JiFen));

        // ids and screens are parallel arrays: tapping ids[i] must open screens[i], and the loop
        // runs over ids.length. Both the settings icon and the user picture lead to
        // SettingsActivity.
        int[] ids = {R.id.imgMy_Top_Msg, R.id.imgMy_Setup, R.id.imgUserPic, R.id.clMy_Left_Bg, R.id.clMy_Jf_Bg,
                R.id.clMy_Fav_Bg, R.id.clMy_ItemList_Zm, R.id.clMy_ItemList_Jf, R.id.clMy_ItemList_Yq};
        Class<?>[] screens = {MessageActivity.class, SettingsActivity.class, SettingsActivity.class, BalanceActivity.class,
                IntegralActivity.class, FavoriteActivity.class, AccountRecordActivity.class, IntegralRecordActivity.class, InviteActivity.class};
        for (int i = 0; i < ids.length; i++) tap(my, ids[i], screens[i].asSubclass(Activity.class));

        // The buyer is no merchant, so the level row only shows a toast and product management
        // stays hidden.
        my.findViewById(R.id.clMy_Vip_Level).performClick();
        assertEquals("亲，您还未入驻哦，请去商家入驻！", toast());
        assertEquals(View.GONE, my.findViewById(R.id.clMy_Pro_Mgr).getVisibility());
    }

    @Test
    public void sellerSwitchesToTheSellerCentreAndBack() throws Exception {
        // For the seller, each tap on the level row flips the centre: the first tap sets userType
        // to 1 and shows product management, and the second hides it again, with the label
        // offering the other centre each time.
        MyActivity my = my("13900000001", "seller123");
        my.findViewById(R.id.clMy_Vip_Level).performClick();
        assertEquals("推客中心 >>", text(my, R.id.tvPer_Vip_Go));
        assertEquals(View.VISIBLE, my.findViewById(R.id.clMy_Pro_Mgr).getVisibility());
        assertEquals(1, app.userType);
        my.findViewById(R.id.clMy_Vip_Level).performClick();
        assertEquals("商家中心 >>", text(my, R.id.tvPer_Vip_Go));
        assertEquals(View.GONE, my.findViewById(R.id.clMy_Pro_Mgr).getVisibility());
    }

    @Test
    public void withoutATokenTheMyPageAsksForLogIn() {
        MyActivity my = open(MyActivity.class);
        // Without a stored token, opening the page starts LoginActivity straight away.
        assertEquals(LoginActivity.class.getName(), next(my).getComponent().getClassName());
    }

    @Test
    public void unreadableProfileRepliesAreRetriedThreeTimesThenTheHomeScreenOpens() throws Exception {
        MyActivity my = my("13800000001", "buyer123");
        // Gets hold of the private handler by reflection, so that profile replies can be fed in
        // directly; the messages use what 1 and carry a non-JSON body.
        Handler handler = ReflectionHelpers.getField(my, "handler");
        // four GetUserInfo replies in a row that are not JSON
        for (int i = 0; i < 4; i++) handler.obtainMessage(1, "<html>502 Bad Gateway</html>").sendToTarget();
        // Runs all four messages; after the last one the page must have finished and started
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(my.isFinishing());
        assertEquals(MainActivity.class.getName(), next(my).getComponent().getClassName());
    }
}
