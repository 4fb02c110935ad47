/*
 * Shows the user's favorites in a paged list with pull-to-refresh and load-more. Each request runs
 * on a worker thread and posts to the shared handler: what 1 carries a page reply with "from" (0
 * refresh, 1 load-more) and "isFirst" flags, what 2 a delete reply with the list index in arg1.
 * Page rows are parsed into FavoriteItem objects appended to favorites, which reloadFavorites
 * resets together with pageIndex, while loadNextPage advances pageIndex first. A token error opens
 * the login screen for result; returning with result 1 requests again, anything else opens the
 * main screen.
 */
package com.talvovio.tmk.ui.uc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.FavoriteAdapter;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.libs.RefreshListener;
import com.talvovio.tmk.model.FavoriteItem;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.MainActivity;
import com.talvovio.tmk.ui.ProductDtlActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteActivity extends BaseActivity {

    private final int refreshMode = 1;
    private final int loadMoreMode = 2;
    /**
     * Starts at 1, is reset by reloadFavorites and advanced by loadNextPage; it is sent with a
     * fixed page size of 30.
     */
    private int pageIndex = 1;

    private RecyclerView recyclerView;
    private FavoriteAdapter adapter;
    /**
     * Replaced on every reload and appended by every page; the adapter is built over this list, so
     * load-more rows reach it through notifyDataSetChanged.
     */
    private List<FavoriteItem> favorites;
    private PopupMenu popupMenu;

    private PullRefreshLayout refreshLayout;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == app.getLoginRequestCode()) {
            if (resultCode == 1) {
                // Requests again as a first refresh, keeping the current pageIndex and list.
                requestFavorites(0, true);
            } else {
                openActivity(MainActivity.class);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        // 返回按钮监听
        ConstraintLayout cl = (ConstraintLayout) findViewById(R.id.clFav_Back);
        cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // 设置下拉刷新控件的加载监听器
        refreshLayout = (PullRefreshLayout) findViewById(R.id.prlFavorite_Pro_List);
        refreshLayout.setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-down waits 1 second, then reloads page 1 without the first-load state.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadFavorites(false);
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextPage();
                    }
                }, 1000);
            }
        });
        // 处理异步事件
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: // 加载收藏夹商品列表
                        String favoriteStr = msg.obj.toString();
                        Bundle data = msg.getData();
                        // Both flags travel as strings in the bundle; "1" for isFirst means a
                        // first load.
                        int from = Integer.parseInt(data.getString("from"));
                        boolean isFirst = Integer.parseInt(data.getString("isFirst")) == 1;
                        showFavorites(favoriteStr, from, isFirst);
                        break;
                    case 2: // 删除收藏夹
                        String deleteStr = msg.obj.toString();
                        // arg1 is the row position chosen when the delete menu item was picked.
                        int favoriteIndex = msg.arg1;
                        try {
                            JSONObject deleteJsonObject = new JSONObject(deleteStr);
                            int code = deleteJsonObject.getInt("Code");
                            String info = deleteJsonObject.getString("Info");
                            // On success the server's Info is replaced by a fixed success text;
                            // otherwise the server's text is shown.
                            if (code == 1) {
                                info = "删除成功！";
                                app.setFavoriteCount(app.getFavoriteCount() - 1);
                                favorites.remove(favoriteIndex);
                                adapter.notifyItemRemoved(favoriteIndex);
                                // Rows after the removed one are rebound so they match their
                                // shifted positions.
                                adapter.notifyItemRangeChanged(favoriteIndex, adapter.getItemCount());
                            }
                            showToast(info);
                        } catch (Exception e) {
                            showToast("删除出错了，请重试！");
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // 加载收藏商品
        reloadFavorites(true);
    }

    @Override
    protected void onResume() {
        // When the flag is set, the list reloads from page 1 with the first-load state.
        if (app.favoriteChanged) {
            app.favoriteChanged = false;
            reloadFavorites(true);
        }
        super.onResume();
    }

    private void reloadFavorites(boolean isFirst) {
        // A fresh list leaves the old adapter's data untouched until showFavorites builds a new
        // adapter for this refresh.
        favorites = new ArrayList<FavoriteItem>();
        pageIndex = 1;
        // 清除收藏夹刷新标记
        app.favoriteChanged = false;
        if (isFirst) {
            // Only a first load sets state 1; a pull-down already shows its own indicator.
            refreshLayout.setState(1);
        }
        // 请求网络
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestFavorites(0, isFirst);
            }
        }, 1000);
    }

    // from 0 is Refresh to 1 is LoadMore
    private void requestFavorites(final int from, final boolean isFirst) {
        final String action = "getdatauser?action=GetFavorite";
        // The token is encoded with TextUtil; pageIndex is read now, so loadNextPage must advance
        // it before calling.
        final String params = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pageIndex=" + pageIndex + "&pageSize=30";
        new Thread(new Runnable() {
            public void run() {
                String favoriteStr = app.postRequest(action, params);
                Bundle data = new Bundle();
                data.putString("from", Integer.toString(from));
                data.putString("isFirst", isFirst == true ? "1" : "0");
                Message message = new Message();
                message.what = 1;
                message.obj = favoriteStr; // String类型
                message.setData(data);
                handler.sendMessage(message);
            }
        }).start();
    }

    private void showFavorites(String favoriteStr, int from, boolean isFirst) {
        try {
            JSONObject jsonObject = new JSONObject(favoriteStr);
            int code = jsonObject.getInt("Code");
            String info = jsonObject.getString("Info");
            // A failed reply whose Info mentions the token opens login; parsing below still runs
            // on that reply.
            if (code != 1 && info.contains("token")) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, app.getLoginRequestCode());
            } else if (code != 1) {
                // Any other error reply is a failed load, not an empty page.
                throw new Exception(info);
            }

            // InfoList is read as a string and parsed again as a JSON array.
            JSONArray infoArray = new JSONArray(jsonObject.getString("InfoList"));
            // An empty page during load-more turns load-more off; an empty refresh leaves it as it
            // was.
            if (infoArray.length() == 0) {
                if (from == 1) {
                    refreshLayout.setCanLoadMore(false);
                }
            } else {
                for (int index = 0; index < infoArray.length(); index++) {
                    JSONObject favoriteObj = infoArray.getJSONObject(index);
                    FavoriteItem item = new FavoriteItem();
                    item.favId = favoriteObj.getString("FavId");
                    item.proId = favoriteObj.getString("FavProId");
                    item.title = favoriteObj.getString("Title");
                    item.url = favoriteObj.getString("Url");
                    item.picUrl = favoriteObj.getString("PicUrl");
                    item.price = favoriteObj.getString("Price");
                    // The only field read as a number; a value that cannot be taken as a double
                    // fails the whole page.
                    item.actPrice = favoriteObj.getDouble("ActPrice");
                    item.discount = favoriteObj.getString("Discount");
                    item.favTime = favoriteObj.getString("FavTime");
                    item.rebate = favoriteObj.getString("Rebate");
                    item.rebateBack = favoriteObj.getString("RebateBack");
                    item.countLeft = favoriteObj.getString("CountLeft");
                    item.countLeftBack = favoriteObj.getString("CountLeftBack");
                    item.favStyle = favoriteObj.getString("FavStyle");
                    favorites.add(item);
                }
                // A page with rows lets load-more run again after an empty page had stopped it.
                refreshLayout.setCanLoadMore(true);
            }
        } catch (Exception e) {
            // A failed load shows the error state and closes its gesture, so that a pull-down
            // can reload from page 1.
            refreshLayout.setState(3);
            if (from == 0) refreshLayout.finishRefresh();
            else refreshLayout.finishLoadMore();
            return;
        }
        recyclerView = (RecyclerView) findViewById(R.id.rvFavorite_Pro_List);
        // A first load or refresh gets a new layout manager and adapter over the current list;
        // load-more only notifies the existing adapter, since its rows were appended to the same
        // list.
        if (isFirst || from == 0) {
            RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(manager);
            adapter = new FavoriteAdapter(this, favorites, recyclerView.getHeight());
            // 设置点击事件监听
            adapter.setOnItemClickListener(new FavoriteAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // recyclerview的 position 是从0开始
                    String proId = favorites.get(position).proId;
                    switch (view.getId()) {
                        // Only a tap on the picture opens the product detail by its id; other
                        // views in the row do nothing.
                        case R.id.imgFav_Pro_Pic:
                            Intent intent = new Intent(FavoriteActivity.this, ProductDtlActivity.class);
                            intent.putExtra("proID", proId);
                            startActivity(intent);
                            break;
                    }
                }
            });
            // 设置长按事件监听
            adapter.setOnItemLongClickListener(new FavoriteAdapter.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(View view, final int position) {
                    // recyclerview的 position 是从0开始
                    popupMenu = new PopupMenu(FavoriteActivity.this, view.findViewById(R.id.tvFav_Pro_Title));
                    popupMenu.getMenuInflater().inflate(R.menu.fav_button, popupMenu.getMenu());
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menuFav_Del: // 删除收藏夹
                                    // Deletes by the position captured at long-click time.
                                    deleteFavorite(position);
                                    break;
                            }
                            return false;
                        }
                    });
                    return false;
                }
            });
            recyclerView.setAdapter(adapter);
            // 下拉刷新完成
            refreshLayout.finishRefresh();
            // State 0 clears the loading state set by a first load or by an earlier error.
            refreshLayout.setState(0);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Closes whichever gesture started this request.
        if (from == 0) {
            refreshLayout.finishRefresh();
        } else {
            refreshLayout.finishLoadMore();
        }
    }

    // 删除收藏夹
    private void deleteFavorite(final int position) {
        // The entry is removed from favorites only when the success reply reaches the handler.
        String favoriteId = favorites.get(position).favId;
        final String action = "getdatauser?action=DelFavorite";
        final String params = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pFavId=" + favoriteId;
        showLoading("处理中...");
        new Thread(new Runnable() {
            public void run() {
                String deleteStr = app.postRequest(action, params);
                hideLoading();
                Message message = handler.obtainMessage();
                message.what = 2;
                message.arg1 = position;
                message.obj = deleteStr;
                handler.sendMessage(message);
            }
        }).start();
    }

    // 加载下一页收藏夹
    private void loadNextPage() {
        // Advanced before the request; after page 1, load-more asks for page 2 and its rows are
        // appended with from 1.
        pageIndex = pageIndex + 1;
        requestFavorites(1, false);
    }
}
