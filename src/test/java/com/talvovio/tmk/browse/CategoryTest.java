/*
 * Drives CategoryActivity: the tab the home screen picks, switching tabs, the class filter panel,
 * the empty-state row and opening a product. The tests read the product RecyclerView through small
 * helpers that wait for a given item count and first title, and read row text and background
 * colour. Two tests check how loads overlap: a tap during a pull-to-refresh, and a tab page that
 * is held back by RequestWatch until another tab has loaded. The starting tab comes from
 * app.categoryTab, set before the screen opens, or from the home tile that opened it.
 */
package com.talvovio.tmk.browse;

import static com.talvovio.tmk.browse.HomeTest.title;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.RequestWatch;
import com.talvovio.tmk.ShopTest;
import com.talvovio.tmk.ui.CategoryActivity;
import com.talvovio.tmk.ui.MainActivity;
import com.talvovio.tmk.ui.ProductDtlActivity;

import org.junit.Test;

import java.time.Duration;

/** Issue 5, job 2: the category screen (tabs, class filter, products). */
public class CategoryTest extends ShopTest {

    private void waitFor(RecyclerView list, int count, String firstTitle) {
        // The count alone is not enough, because the old list can already have it: the one-row
        // empty state and a one-product class both have count 1. Only row 0's title tells which
        // page is bound.
        waitUntil(() -> list.getAdapter().getItemCount() == count && list.findViewHolderForAdapterPosition(0) != null
                && firstTitle.equals(title(list, 0).getText().toString()));
    }

    private static int color(View v) {
        // A background that is not a ColorDrawable, or no background at all, reads as 0, which
        // equals Color.TRANSPARENT, so an unselected tab indicator passes either way.
        return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
    }

    private static String text(RecyclerView list, int position, int id) {
        // The row must already be bound; callers wait for findViewHolderForAdapterPosition to
        // return a holder before reading it.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void opensOnTheTabTheHomeTileChoseAndSwitchesTabs() {
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.clMain_LimitGou).performClick();
        // The home tile both chooses the tab and starts CategoryActivity, so the started intent is
        // used to open the screen on that tab.
        CategoryActivity cat = open(CategoryActivity.class, next(main));
        RecyclerView list = cat.findViewById(R.id.rvCategory_List);
        waitFor(list, 2, "补水保湿面膜");
        assertEquals("免费", text(list, 0, R.id.tvPro_PushStyle));
        assertEquals("返现:", text(list, 0, R.id.tvPro_RewardCap));
        assertEquals("￥59.00", text(list, 0, R.id.txtPro_Reward));
        // The indicator of the selected tab is painted #f90c0c; after switching tabs it loses its
        // colour.
        assertEquals(Color.parseColor("#f90c0c"), color(cat.findViewById(R.id.clCategory_Nav_Mf_Cur)));

        cat.findViewById(R.id.clCategory_Nav_Tk).performClick();
        waitFor(list, 3, "商务修身衬衫");
        assertEquals("薪酬:", text(list, 0, R.id.tvPro_RewardCap));
        // On this tab the price field holds a count of shares, padded with spaces on both sides,
        // instead of a price.
        assertEquals(" 10 份", text(list, 0, R.id.txtPro_ActPrice));
        assertEquals("进行中", text(list, 0, R.id.txtPro_Status));
        assertEquals(Color.TRANSPARENT, color(cat.findViewById(R.id.clCategory_Nav_Mf_Cur)));

        // Tapping a row starts ProductDtlActivity with that row's product id as the proID extra.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = next(cat);
        assertEquals(ProductDtlActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("103", detail.getStringExtra("proID"));
    }

    @Test
    public void classFilterListsNamesAndShowsTheEmptyStateWhenNothingMatches() {
        // Setting categoryTab before the screen opens picks the tab it loads first.
        app.categoryTab = "1";
        CategoryActivity cat = open(CategoryActivity.class);
        RecyclerView list = cat.findViewById(R.id.rvCategory_List);
        RecyclerView classes = cat.findViewById(R.id.rvCategory_Select);
        View panel = cat.findViewById(R.id.clCategory_Nav_Sel);
        waitFor(list, 4, "夏季防晒衣");
        assertEquals("已售完", text(list, 0, R.id.txtPro_Status));

        cat.findViewById(R.id.tvCategory_Sel).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The class list has six entries, with the all-classes entry first; holders are bound
        // asynchronously, so the wait includes position 2 being laid out.
        waitUntil(() -> classes.getAdapter().getItemCount() == 6 && classes.findViewHolderForAdapterPosition(2) != null);
        assertEquals("全部", text(classes, 0, R.id.tvSel_Category_Item));
        assertEquals("数码", text(classes, 2, R.id.tvSel_Category_Item));
        // Choosing a class hides the panel at once, and the list then reloads with only that
        // class.
        classes.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        waitFor(list, 1, "透明防摔手机壳");

        // 美妆 holds no cash-back product: the list shows its one empty row
        cat.findViewById(R.id.tvCategory_Sel).performClick();
        waitUntil(() -> classes.findViewHolderForAdapterPosition(4) != null);
        assertEquals("美妆", text(classes, 4, R.id.tvSel_Category_Item));
        classes.findViewHolderForAdapterPosition(4).itemView.performClick();
        // An empty result still has one adapter row; what marks it as empty is the visible empty
        // layout inside that row.
        waitUntil(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.clProduct_Empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.clProduct_Item).getVisibility());
    }

    @Test
    public void aProductTappedWhileTheListRefreshesOpens() {
        app.categoryTab = "1";
        CategoryActivity cat = open(CategoryActivity.class);
        RecyclerView list = cat.findViewById(R.id.rvCategory_List);
        waitFor(list, 4, "夏季防晒衣");
        // The 400 px drag starts a refresh; one second of main-looper time later, its page has not
        // yet come back.
        pull(cat.findViewById(R.id.prlCategory_List), 400);
        // the refresh has begun and its page is not back yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The old rows stay tappable while the refresh runs, and a tap still opens the product
        // that row shows.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("111", next(cat).getStringExtra("proID"));
        waitFor(list, 4, "夏季防晒衣");
    }

    @Test
    public void aPageAnsweredAfterTheTabChangedIsNotShown() throws Exception {
        // a slow network: the 推广领薪 page request is held until the user has switched tabs
        try (RequestWatch tk = new RequestWatch(uri -> String.valueOf(uri.getQuery()).contains("GetProductTk"), true)) {
            app.categoryTab = "1";
            CategoryActivity cat = open(CategoryActivity.class);
            RecyclerView list = cat.findViewById(R.id.rvCategory_List);
            waitFor(list, 4, "夏季防晒衣");
            cat.findViewById(R.id.clCategory_Nav_Tk).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // The adapter is kept so the test can tell when the next tab's page has replaced it.
            RecyclerView.Adapter<?> shown = list.getAdapter();
            cat.findViewById(R.id.clCategory_Nav_Mk).performClick();
            waitUntil(() -> list.getAdapter() != shown);
            tk.release();
            // the held page comes back after the 促销返利 one
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            // The late page has been ignored: the list still shows the page of the tab chosen
            // last.
            waitFor(list, 4, "夏季防晒衣");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theEmptyRowBoundAgainShowsAProduct() {
        app.categoryTab = "1";
        CategoryActivity cat = open(CategoryActivity.class);
        RecyclerView list = cat.findViewById(R.id.rvCategory_List), classes = cat.findViewById(R.id.rvCategory_Select);
        waitFor(list, 4, "夏季防晒衣");
        cat.findViewById(R.id.tvCategory_Sel).performClick();
        waitUntil(() -> classes.findViewHolderForAdapterPosition(4) != null);
        classes.findViewHolderForAdapterPosition(4).itemView.performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.clProduct_Empty).getVisibility() == View.VISIBLE);
        // The holder bound to the empty state is kept, so it can be bound again as a product row.
        RecyclerView.ViewHolder empty = list.findViewHolderForAdapterPosition(0);
        cat.findViewById(R.id.tvCategory_Sel).performClick();
        waitUntil(() -> classes.findViewHolderForAdapterPosition(2) != null);
        classes.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(list, 1, "透明防摔手机壳");
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(empty, 0);
        // Binding a product must undo every change the empty state made: visibility of both
        // layouts, the minimum height and the background colour.
        assertEquals(View.VISIBLE, empty.itemView.findViewById(R.id.clProduct_Item).getVisibility());
        assertEquals(View.GONE, empty.itemView.findViewById(R.id.clProduct_Empty).getVisibility());
        assertEquals(0, ((ConstraintLayout) empty.itemView).getMinHeight());
        assertEquals(Color.WHITE, color(empty.itemView));
    }
}
