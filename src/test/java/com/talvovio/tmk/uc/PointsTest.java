/*
 * Checks the points screens for the buyer, who starts with 50 points. The daily sign-in adds 5,
 * which must show in app.user, on the server and in the points records. A second sign-in on the
 * same day is refused and changes nothing.
 */
package com.talvovio.tmk.uc;

import static org.junit.Assert.assertEquals;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ui.uc.IntegralActivity;
import com.talvovio.tmk.ui.uc.IntegralCenterActivity;
import com.talvovio.tmk.ui.uc.IntegralRecordActivity;

import org.junit.Test;

/** Job 5: points — the points page, the daily sign-in and the points records. */
public class PointsTest extends UcTest {
    @Test
    public void signInGrowsThePointsAndShowsInTheRecords() throws Exception {
        IntegralActivity points = tap(my("13800000001", "buyer123"), R.id.clMy_Jf_Bg, IntegralActivity.class);
        assertEquals("50.0", text(points, R.id.tvUC_Integral));
        IntegralCenterActivity center = tap(points, R.id.clUC_Integral_Zx, IntegralCenterActivity.class);
        center.findViewById(R.id.clUC_Jfzx_Sign).performClick();
        waitUntil(() -> "签到成功，获得5积分".equals(toast()));
        // 50 + 5 = 55, both in app.user and on the server.
        assertEquals(55.0, app.user.userInterval, 0);
        assertEquals(55.0, user("1").getDouble("UserInterval"), 0);

        IntegralRecordActivity records = tap(points, R.id.clUC_Integral_JfJl, IntegralRecordActivity.class);
        // Two rows, newest first: the sign-in, with 5 points and a running total of 55, and below
        // it the registration reward.
        waitUntil(() -> rows(records, R.id.rvUC_Integral_Rec) == 2);
        assertEquals("每日签到", cell(records, R.id.rvUC_Integral_Rec, 0, R.id.tvUC_Integral_Title));
        assertEquals("注册奖励", cell(records, R.id.rvUC_Integral_Rec, 1, R.id.tvUC_Integral_Title));
        assertEquals("5", cell(records, R.id.rvUC_Integral_Rec, 0, R.id.tvUC_Integral_Rec_Integral));
        assertEquals("55", cell(records, R.id.rvUC_Integral_Rec, 0, R.id.tvUC_Integral_Rec_CurIntegral));
    }

    @Test
    public void aSecondSignInTheSameDayIsRefused() throws Exception {
        IntegralActivity points = tap(my("13800000001", "buyer123"), R.id.clMy_Jf_Bg, IntegralActivity.class);
        // Signs in once through the API before the UI tap, so the tap is the second sign-in of the
        // day; the 55 left by the first one must not grow.
        app.postRequest("getdatauser?action=UserSign", "&token=" + app.getUserToken());
        IntegralCenterActivity center = tap(points, R.id.clUC_Integral_Zx, IntegralCenterActivity.class);
        center.findViewById(R.id.clUC_Jfzx_Sign).performClick();
        waitUntil(() -> "今天已签到，明天再来吧".equals(toast()));
        assertEquals(55.0, user("1").getDouble("UserInterval"), 0);
    }
}
