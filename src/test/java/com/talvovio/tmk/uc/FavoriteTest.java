/*
 * Exercises the favourites list reached from the my page: listing, opening a product, deleting
 * through the long-press menu, and showing a favourite added on another screen when the list
 * resumes. It also checks the pull-to-refresh error and load-more states. Favourites are added
 * straight through the user API with the saved token, and the screen is built through an
 * ActivityController so tests can pause and resume it. The count and the favoriteChanged flag kept
 * on app are read or set to drive the reload on resume.
 */
package com.talvovio.tmk.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.ui.MyActivity;
import com.talvovio.tmk.ui.ProductDtlActivity;
import com.talvovio.tmk.ui.uc.FavoriteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ShopServer;

/** Job 6: favourites (FavoriteActivity). */
public class FavoriteTest extends UcTest {
    static final int LIST = R.id.rvFavorite_Pro_List;
    static final int PULL = R.id.prlFavorite_Pro_List;

    /**
     * Clicks the favourites entry and builds the started FavoriteActivity through setup, returning
     * the controller so tests can pause and resume it.
     */
    ActivityController<FavoriteActivity> favourites(MyActivity my) {
        my.findViewById(R.id.clMy_Fav_Bg).performClick();
        return Robolectric.buildActivity(FavoriteActivity.class, next(my)).setup();
    }

    @Test
    public void favouritesAreListedOpenedDeletedAndOneAddedElsewhereShowsOnReturn() throws Exception {
        login("13800000001", "buyer123");
        for (String id : new String[]{"101", "104"})
            app.postRequest("getdatauser?action=AddFavorite", "&token=" + app.getUserToken() + "&pProId=" + id);
        MyActivity my = my("13800000001", "buyer123");
        // The my page counts favourites as it loads, so the test waits until the count includes
        // both.
        waitUntil(() -> app.getFavoriteCount() == 2);
        ActivityController<FavoriteActivity> c = favourites(my);
        FavoriteActivity fav = c.get();
        waitUntil(() -> rows(fav, LIST) == 2);
        // Row 0 is product 104, whose picture the tap below opens, and it shows the cashback
        // caption; row 1 shows the pay caption.
        assertEquals("返现：", cell(fav, LIST, 0, R.id.tvFav_Pro_RewardCap));
        assertEquals("薪酬：", cell(fav, LIST, 1, R.id.tvFav_Pro_RewardCap));

        ProductDtlActivity dtl = tap(fav, R.id.imgFav_Pro_Pic, ProductDtlActivity.class);
        assertEquals("104", startedBy.get(dtl).getStringExtra("proID"));

        // a favourite added on another product's page shows when the list comes back
        ProductDtlActivity other = open(ProductDtlActivity.class, new Intent().putExtra("proID", "102"));
        other.findViewById(R.id.imgProDtl_Menu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tvPop_Fav).performClick();
        // Adding a favourite on product 102's page sets app.favoriteChanged, and pausing then
        // resuming the list reloads it with three rows.
        waitUntil(() -> app.favoriteChanged);
        c.pause().resume();
        waitUntil(() -> rows(fav, LIST) == 3);
        assertEquals(3, app.getFavoriteCount());

        // The long press on row 2 opens the private popupMenu, read by reflection, and
        // performIdentifierAction runs delete as if it had been chosen; this removes product 101's
        // favourite from the server.
        row(fav, LIST, 2).performLongClick();
        PopupMenu menu = ReflectionHelpers.getField(fav, "popupMenu");
        menu.getMenu().performIdentifierAction(R.id.menuFav_Del, 0);
        waitUntil(() -> "删除成功！".equals(toast()));
        assertEquals(2, rows(fav, LIST));
        assertEquals(2, app.getFavoriteCount());
        assertFalse(ShopServer.state().contains("\"FavProId\":\"101\""));
    }

    @Test
    public void anEmptyListShowsThePlaceholderRow() throws Exception {
        FavoriteActivity fav = favourites(my("13800000002", "buyer234")).get();
        // The second buyer has no favourites, so the list holds one placeholder row.
        waitUntil(() -> fav.findViewById(LIST) != null && rows(fav, LIST) == 1);
        View placeholder = row(fav, LIST, 0);
        assertEquals(View.VISIBLE, placeholder.findViewById(R.id.clFavorite_Empty).getVisibility());
        assertEquals(View.GONE, placeholder.findViewById(R.id.clFavorite_Pro_Item).getVisibility());
    }

    /**
     * The first buyer with a single favourite, 101, shown as one row before the pull tests run.
     */
    FavoriteActivity oneFavourite() throws Exception {
        login("13800000001", "buyer123");
        app.postRequest("getdatauser?action=AddFavorite", "&token=" + app.getUserToken() + "&pProId=101");
        FavoriteActivity fav = favourites(my("13800000001", "buyer123")).get();
        waitUntil(() -> rows(fav, LIST) == 1);
        return fav;
    }

    @Test
    public void aFailedRefreshShowsTheErrorStateNotAnEmptyListAndThePullAfterItReloads() throws Exception {
        FavoriteActivity fav = oneFavourite();
        PullRefreshLayout prl = fav.findViewById(PULL);
        // An unreachable base URL makes the refresh fail and show error view 3; after the URL is
        // restored, the next pull reaches state 0 with the favourite row rather than the
        // placeholder.
        app.setApiBaseUrl("https://localhost:1/app/");
        pull(fav.findViewById(PULL), 400);
        waitUntil(() -> prl.getStateView(3).getVisibility() == View.VISIBLE);
        app.setApiBaseUrl("https://m.shop-api.example/app/");
        pull(fav.findViewById(PULL), 400);
        waitUntil(() -> prl.getStateView(0).getVisibility() == View.VISIBLE);
        assertEquals(1, rows(fav, LIST));
        assertEquals(View.VISIBLE, row(fav, LIST, 0).findViewById(R.id.clFavorite_Pro_Item).getVisibility());
    }

    @Test
    public void loadMoreRunsAgainAfterAnEmptyPageOnceARefreshBringsRows() throws Exception {
        FavoriteActivity fav = oneFavourite();
        TextView footer = fav.findViewById(PULL).findViewById(R.id.header_tv);
        // The upward pull of -400 asks for a next page that comes back empty, and the footer
        // returns to its idle text.
        pull(fav.findViewById(PULL), -400);
        assertEquals("加载中...", footer.getText().toString());
        waitUntil(() -> footer.getText().toString().equals("上拉加载"));
        app.postRequest("getdatauser?action=AddFavorite", "&token=" + app.getUserToken() + "&pProId=104");
        pull(fav.findViewById(PULL), 400);
        waitUntil(() -> rows(fav, LIST) == 2);
        RecyclerView rv = fav.findViewById(LIST);
        rv.scrollToPosition(1);
        waitUntil(() -> !rv.canScrollVertically(1));
        // After a refresh brings two rows and the list is scrolled to its end, an upward pull must
        // load again, so the earlier empty page does not stop later loads.
        pull(fav.findViewById(PULL), -400);
        assertEquals("加载中...", footer.getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void thePlaceholderRowBoundAgainShowsAFavouriteAddedLater() throws Exception {
        // Keeps the placeholder holder, adds favourite 104, and sets favoriteChanged by hand so
        // that resuming reloads the list into a new adapter.
        ActivityController<FavoriteActivity> c = favourites(my("13800000002", "buyer234"));
        RecyclerView rv = c.get().findViewById(LIST);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder empty = rv.findViewHolderForAdapterPosition(0);
        app.postRequest("getdatauser?action=AddFavorite", "&token=" + app.getUserToken() + "&pProId=104");
        Object before = rv.getAdapter();
        app.favoriteChanged = true;
        c.pause().resume();
        waitUntil(() -> rv.getAdapter() != before);
        ((RecyclerView.Adapter) rv.getAdapter()).bindViewHolder(empty, 0);
        assertEquals(View.VISIBLE, empty.itemView.findViewById(R.id.clFavorite_Pro_Item).getVisibility());
        assertEquals(View.GONE, empty.itemView.findViewById(R.id.clFavorite_Empty).getVisibility());
        assertEquals(0, ((ConstraintLayout) empty.itemView).getMinHeight());
        assertEquals(Color.WHITE, ((ColorDrawable) empty.itemView.getBackground()).getColor());
    }
}
