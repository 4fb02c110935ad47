/*
 * Drives MainActivity, the home screen: banners, the reward strip, the product feed, the cart
 * badge, buyer count, pull-to-refresh, tiles, search, back-to-top and bottom navigation. Most
 * tests start from loaded, which waits until the banner pager, reward list and feed have all
 * filled from the server, so later checks do not race the first loads. One test posts a
 * GetAd0-style answer straight to the activity's private handler to test the banner cap, and then
 * checks that the banner scheduler is shut down when the screen is destroyed. The static title
 * helper is also used by CategoryTest.
 */
package com.talvovio.tmk.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ShopTest;
import com.talvovio.tmk.ui.CategoryActivity;
import com.talvovio.tmk.ui.MainActivity;
import com.talvovio.tmk.ui.MyActivity;
import com.talvovio.tmk.ui.ProductDtlActivity;
import com.talvovio.tmk.ui.SearchActivity;
import com.talvovio.tmk.ui.car.ShopCarActivity;
import com.talvovio.tmk.ui.order.OrderActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 5, job 1: the home screen. */
public class HomeTest extends ShopTest {

    static TextView title(RecyclerView list, int position) {
        // Reads a product row's title view; the holder at that position must already be bound.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txtProTitle);
    }

    private MainActivity loaded() {
        MainActivity main = open(MainActivity.class);
        ViewPager banner = main.findViewById(R.id.vp);
        RecyclerView reward = main.findViewById(R.id.rvJxj);
        RecyclerView feed = main.findViewById(R.id.rvLove);
        // Three banners, three reward products and five feed rows are what the server returns with
        // no login; the feed's five are a header row and four products.
        waitUntil(() -> banner.getAdapter().getCount() == 3 && reward.getAdapter().getItemCount() == 3
                && feed.getAdapter().getItemCount() == 5);
        return main;
    }

    @Test
    public void homeShowsEveryPartFromTheServerAndOpensProducts() throws Exception {
        login("13800000001", "buyer123");
        // Putting product 105 in the cart before the screen opens makes the badge show 1 once the
        // cart count loads.
        app.postRequest("getdatauser?action=AddCart", "&token=" + app.getUserToken() + "&pProId=105");
        MainActivity main = loaded();
        TextView badge = main.findViewById(R.id.tvCat_Hint);
        TextView buyers = main.findViewById(R.id.txtFx_Qg_Count);
        // The buyer count is fetched with the same action the screen uses, so the test compares
        // with whatever the server answers.
        String count = new JSONObject(app.postRequest("getdata?action=GetPeopleCountQg", "")).getString("Info");
        waitUntil(() -> badge.getVisibility() == View.VISIBLE && count.equals(buyers.getText().toString()));
        assertEquals("1", badge.getText().toString());
        // The default ad image is hidden once real banners have loaded, and the third dot shows
        // because there are three banners.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imgAd_Default).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_dot2).getVisibility());

        RecyclerView reward = main.findViewById(R.id.rvJxj);
        waitUntil(() -> reward.findViewHolderForAdapterPosition(0) != null);
        assertEquals("夏季碎花连衣裙", title(reward, 0).getText().toString());
        reward.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("101", next(main).getStringExtra("proID"));

        // the header plus all four cash-back products: the last one is shown too
        RecyclerView feed = main.findViewById(R.id.rvLove);
        // Row 4 may be off screen, so the feed is scrolled before its holder is looked up.
        feed.scrollToPosition(4);
        waitUntil(() -> feed.findViewHolderForAdapterPosition(4) != null);
        assertEquals("不锈钢保温杯", title(feed, 4).getText().toString());
        feed.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent detail = next(main);
        assertEquals(ProductDtlActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("104", detail.getStringExtra("proID"));
    }

    @Test
    public void pullToRefreshReloadsTheFeedWithoutRepeatingIt() {
        MainActivity main = loaded();
        RecyclerView feed = main.findViewById(R.id.rvLove);
        AtomicInteger changes = new AtomicInteger();
        // Each full reload sends one onChanged, so counting them shows how many times the feed was
        // replaced.
        feed.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes.incrementAndGet();
            }
        });
        pull(main.findViewById(R.id.prlLove), 400);
        // The first refresh replaces the feed: one notification, and still five rows instead of
        // ten.
        waitUntil(() -> changes.get() == 1);
        assertEquals(5, feed.getAdapter().getItemCount());

        pull(main.findViewById(R.id.prlLove), 400);
        // the next page is asked for before the refreshed first page has come back
        main.loadProducts(2, true);
        // Waits for the count to reach 3: two more notifications, one from each load. Five rows
        // afterwards shows the page-2 answer added no duplicates.
        waitUntil(() -> changes.get() == 3);
        assertEquals(5, feed.getAdapter().getItemCount());
    }

    @Test
    public void moreThanFiveBannersShowFiveAndTheBannerTaskStopsWithTheScreen() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        ViewPager banner = main.findViewById(R.id.vp);
        waitUntil(() -> banner.getAdapter().getCount() == 3);
        JSONArray ads = new JSONArray();
        for (int i = 1; i <= 6; i++)
            ads.put(new JSONObject().put("AdTitle", "ad" + i).put("AdPic", "https://p.picservice.example/img/ad" + i + ".png").put("AdLink", "10" + i));
        // a GetAd0 answer with six banners (the stand-in server sends at most five)
        Handler handler = ReflectionHelpers.getField(main, "handler");
        handler.obtainMessage(1, new JSONObject().put("Code", 1).put("InfoList", ads).toString()).sendToTarget();
        // Idling the main looper runs the posted message before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, banner.getAdapter().getCount());
        // Page 4 is the fifth banner, so the fifth dot, v_dot4, must show.
        banner.setCurrentItem(4);
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_dot4).getVisibility());

        // The full lifecycle down to destroy must shut down the scheduled executor that turns the
        // banners.
        screen.pause().stop().destroy();
        assertTrue(((ScheduledExecutorService) ReflectionHelpers.getField(main, "bannerScheduler")).isShutdown());
    }

    @Test
    public void tilesSearchBackToTopAndBottomNavOpenTheirScreens() {
        MainActivity main = loaded();
        main.findViewById(R.id.clMain_LimitGou).performClick();
        assertEquals(CategoryActivity.class.getName(), next(main).getComponent().getClassName());
        // The tile stores the chosen tab and sets categoryReload so CategoryActivity loads again;
        // the next tile changes the tab to "1".
        assertEquals("2", app.categoryTab);
        assertTrue(app.categoryReload);
        main.findViewById(R.id.clFx_New).performClick();
        next(main);
        assertEquals("1", app.categoryTab);

        main.findViewById(R.id.edtSearch).performClick();
        assertEquals(SearchActivity.class.getName(), next(main).getComponent().getClassName());

        RecyclerView feed = main.findViewById(R.id.rvLove);
        View top = main.findViewById(R.id.clTo_Top);
        // Scrolling the feed 300 px shows the back-to-top button, and tapping it hides the button
        // again.
        feed.scrollBy(0, 300);
        assertEquals(View.VISIBLE, top.getVisibility());
        top.performClick();
        assertEquals(View.GONE, top.getVisibility());

        // tabs and screens are parallel arrays: the bottom tab at index i must start the screen at
        // the same index.
        int[] tabs = {R.id.clBottom_Nav_Fl, R.id.clBottom_Nav_Dd, R.id.clBottom_Nav_Car, R.id.clBottom_Nav_My};
        Class<?>[] screens = {CategoryActivity.class, OrderActivity.class, ShopCarActivity.class, MyActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
        }
    }
}
