/*
 * Robolectric tests of sharing a product. The product screen's share menu item starts the share
 * picker for a result, and a channel picked there shares through QQ, WeChat or Weibo. The picker's
 * result, or the Weibo screen's, is handed back to the product screen by hand, and the product
 * screen then shows a toast. The QQ and Weibo libraries here keep what they are given in the
 * static lists Tencent.shared and WbShareHandler.shared, which the tests read.
 */
package com.talvovio.tmk.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.talvovio.tmk.R;
import com.talvovio.tmk.ShopTest;
import com.talvovio.tmk.ui.ProductDtlActivity;
import com.talvovio.tmk.ui.ShareSelectActivity;
import com.talvovio.tmk.weibo.WbShareActivity;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Issue 5, job 5: sharing a product through the share picker. */
public class ShareTest extends ShopTest {
    /**
     * Product screen for product "101", opened fresh before each test.
     */
    private ProductDtlActivity dtl;
    /**
     * The picker request the product screen started; pick reuses it for each channel.
     */
    private IntentForResult asked;

    @Before
    public void openThePicker() {
        // The static lists outlive a test, so they are cleared before each one and hold only its
        // own shares.
        Tencent.shared.clear();
        WbShareHandler.shared.clear();
        dtl = open(ProductDtlActivity.class, new Intent().putExtra("proID", "101"));
        ProductDtlTest.menu(dtl, R.id.tvPop_Share);
        asked = shadowOf(dtl).getNextStartedActivityForResult();
    }

    /** Picks a channel in the picker and hands the picker's result back to the product screen. */
    private ShareSelectActivity pick(int channel) {
        // Each call opens a new picker from a copy of the same request, so one test can pick
        // several channels in turn.
        ShareSelectActivity select = open(ShareSelectActivity.class, new Intent(asked.intent));
        select.findViewById(channel).performClick();
        // Only a picker that finished after the click has a result to deliver. The WeChat case
        // keeps the picker open and hands back nothing.
        if (select.isFinishing()) shadowOf(dtl).receiveResult(asked.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        return select;
    }

    @Test
    public void thePickerGetsTheProductAndQqSharesItToFriendsOrZone() {
        assertEquals(ShareSelectActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(app.getShareSelectRequestCode(), asked.requestCode);
        assertEquals("夏季碎花连衣裙", asked.intent.getStringExtra("title"));
        assertEquals("夏季碎花连衣裙，正品保证，包邮。", asked.intent.getStringExtra("desc"));
        assertEquals("http://m.shop.example/101", asked.intent.getStringExtra("url"));
        assertEquals("https://p.picservice.example/img/p101.png", asked.intent.getStringExtra("urlImg"));

        pick(R.id.clShare_Qq);
        pick(R.id.clShare_Qzone);
        // The friend share comes first and the zone share second, in the order they were picked.
        assertEquals(2, Tencent.shared.size());
        Bundle friend = Tencent.shared.get(0), zone = Tencent.shared.get(1);
        assertEquals("夏季碎花连衣裙", friend.getString("title"));
        assertEquals("夏季碎花连衣裙，正品保证，包邮。", friend.getString("summary"));
        assertEquals("http://m.shop.example/101", friend.getString("targetUrl"));
        assertEquals("https://p.picservice.example/img/p101.png", friend.getString("imageUrl"));
        assertFalse(friend.containsKey("cflag"));
        // The zone share is told apart by cflag 1; the friend share has no cflag key.
        assertEquals(1, zone.getInt("cflag"));
        assertEquals("QQ分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatIsNotInstalledSoThePickerStaysOpenUntilCancelled() {
        ShareSelectActivity select = pick(R.id.clShare_Wechatf);
        assertEquals("您未安装微信！", ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());
        // With no result set, the picker stays open until Cancel, which sets RESULT_CANCELED.
        assertNull(shadowOf(select).getResultIntent());
        select.findViewById(R.id.tvSelect_Cancel).performClick();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
    }

    @Test
    public void weiboSharesThroughWbShareActivityAndTheOutcomeShows() {
        pick(R.id.clShare_Weibo);
        // Handing back the Weibo pick makes the product screen start WbShareActivity for a result
        // with the app's Weibo request code.
        IntentForResult toWeibo = shadowOf(dtl).getNextStartedActivityForResult();
        assertEquals(WbShareActivity.class.getName(), toWeibo.intent.getComponent().getClassName());
        assertEquals(app.getWeiboShareRequestCode(), toWeibo.requestCode);
        WbShareActivity weibo = open(WbShareActivity.class, new Intent(toWeibo.intent));
        // The Weibo screen finishes by itself once it has shared; only then is the sent message
        // read.
        waitUntil(weibo::isFinishing);
        WeiboMultiMessage sent = WbShareHandler.shared.get(0);
        assertEquals("夏季碎花连衣裙", sent.textObject.text);
        assertEquals("http://m.shop.example/101", sent.mediaObject.actionUrl);
        assertEquals("夏季碎花连衣裙，正品保证，包邮。", sent.mediaObject.description);

        // The toast comes from the product screen once it gets WbShareActivity's result, handed
        // over here by hand.
        shadowOf(dtl).receiveResult(toWeibo.intent, shadowOf(weibo).getResultCode(), shadowOf(weibo).getResultIntent());
        assertEquals("微博分享成功", ShadowToast.getTextOfLatestToast());
    }
}
