/*
 * Lists products in a paged grid under three kind tabs, filtered by a chosen category and by the
 * search keyword held in app. A tab click or a category pick calls reloadProducts, which raises
 * loadSeq and, one second later, has fetchProducts request page 1 on a worker thread. The JSON
 * comes back through handler as msgProducts, tagged with the seq, kind, page mode and rebuild
 * flag. handleMessage drops responses from before the latest reload, and parseProducts then
 * replaces or extends products and either rebuilds the adapter or notifies it. Pull-to-refresh and
 * load-more from PullRefreshLayout enter the same path after their own delay, and categories are
 * fetched once in onCreate and come back as msgCategories.
 */
package com.talvovio.tmk.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.CategorySelAdapter;
import com.talvovio.tmk.adapter.ProductSalesAdapter;
import com.talvovio.tmk.model.CategoryItem;
import com.talvovio.tmk.model.ProductInfo;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.MyGridLayoutManager;
import com.talvovio.tmk.custom.SpacingItemDecoration;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.libs.RefreshListener;
import com.talvovio.tmk.ui.car.ShopCarActivity;
import com.talvovio.tmk.ui.order.OrderActivity;
import com.talvovio.tmk.ui.seller.SellerOrderActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivity extends BaseActivity {
    /**
     * Message codes that let handleMessage tell a product response from a category response.
     */
    private final int msgProducts = 1;
    private final int msgCategories = 2;
    // 当前状态
    private ConstraintLayout currentIndicator;
    /**
     * currentIndicator always points at one of these three, the tab strip now highlighted, so a
     * tab click can clear it before highlighting the next one.
     */
    private ConstraintLayout tkCurrentIndicator;
    private ConstraintLayout mkCurrentIndicator;
    private ConstraintLayout mfCurrentIndicator;
    // 选择分类小布局
    private ConstraintLayout categoryPanel;
    private ConstraintLayout tkNavLayout;
    private ConstraintLayout mkNavLayout;
    private ConstraintLayout mfNavLayout;
    // 当前选中的分类
    private String selectedKind = "0";
    /**
     * The page last requested. fetchProducts sets it when it sends a request, and loadNextPage
     * asks for the one after it.
     */
    private int pageIndex = 1;
    /**
     * Sent as pClass; it holds the chosen category's forShort and stays empty for the leading
     * all-categories entry.
     */
    private String classId = "";
    /**
     * Index of the category whose selected flag is 1, so the next pick can clear that flag.
     */
    private int selectedCategoryIndex = 0;
    private TextView cartBadge;
    // 选择分类列表
    private RecyclerView categoryList;
    private CategorySelAdapter categoryAdapter;
    private List<CategoryItem> categories;
    // 分类面板锁定
    private boolean categoryLocked = false;
    // 搜索框
    private TextView searchText;
    private PullRefreshLayout refreshLayout;
    private RecyclerView productList;
    private ProductSalesAdapter productAdapter;
    private List<ProductInfo> products;
    private ConstraintLayout toTopButton;
    /**
     * Set once the spacing decoration is on the list, because every rebuild would otherwise stack
     * one more decoration and widen the spacing again.
     */
    private boolean gridDecorationAdded = false;
    /**
     * Raised by each reload; a product response sent under an earlier value belongs to a list that
     * reload replaced and is dropped.
     */
    private int loadSeq = 0;

    /**
     * 获取商品
     */
    private void fetchProducts(int pageIndex, final String kind, final int pageMode, final boolean rebuildList) {
        // Builds the request from kind: "0" calls GetProductTk and any other kind GetProductFl,
        // kind "1" adds pStyle=1 and kind "2" adds pStyle=4, and the keyword is URL-encoded when
        // present. For example, kind "1", page 2 and an empty classId give GetProductFl with
        // "&pageIndex=2&pageSize=30&pClass=&pStyle=1".
        try {
            // Returns before pageIndex changes, so the next load-more asks for the same page
            // again.
            if (!isNetworkAvailable(this)) {
                showToast("网络连接失败，请检查网络！");
                return;
            }
            this.pageIndex = pageIndex;
            // The search box is refreshed from app.searchKeyword on every fetch, so it shows the
            // keyword that filters this request.
            searchText.setText(app.searchKeyword);
            // URL
            String url = "";
            if (kind.equals("0")) {
                url = "getdata?action=GetProductTk";
            } else {
                url = "getdata?action=GetProductFl";
            }
            // 公共参数
            String params = "&pageIndex=" + pageIndex + "&pageSize=30&pClass=" + classId;
            // 不同参数
            if (kind.equals("1")) {
                params += "&pStyle=1";
            } else if (kind.equals("2")) {
                params += "&pStyle=4";
            }
            // 搜索
            if (!TextUtils.isEmpty(app.searchKeyword)) {
                params += "&pKeys=" + TextUtil.encodeUrl(app.searchKeyword);
            }
            final String fUrl = url;
            final String fParams = params;
            // The seq is read when the fetch runs, after reloadProducts' delay, and handleMessage
            // compares it with loadSeq to drop responses to replaced lists.
            final int seq = loadSeq;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // postRequest runs on this worker thread; the result goes back through handler
                    // because parseProducts touches views.
                    String json = app.postRequest(fUrl, fParams);
                    Bundle data = new Bundle();
                    data.putString("selKind", kind);
                    // pageMode and rebuildList travel as strings ("1" or "0" for the flag), and
                    // handleMessage parses them back.
                    data.putString("from", Integer.toString(pageMode));
                    data.putString("isFirstLoad", rebuildList ? "1" : "0");
                    data.putInt("seq", seq);
                    Message msg = handler.obtainMessage();
                    msg.what = msgProducts;
                    msg.setData(data);
                    msg.obj = json;
                    handler.sendMessage(msg);
                }
            }).start();
        } catch (Exception ex) {
        }
    }

    /**
     * pageMode 0 starts a new list and 1 appends to the current one. A rebuild or pageMode 0 makes
     * a new layout manager and adapter, while any other case only notifies the adapter. Any
     * exception while parsing sets refresh state 3 and skips the finish calls at the end.
     */
    private void parseProducts(String json, String kind, int pageMode, boolean rebuildList) {
        try {
            JSONObject jo = new JSONObject(json);
            // InfoList holds the array as a JSON string, so it is parsed a second time.
            JSONArray ja = new JSONArray(jo.getString("InfoList"));
            // A first page or refresh starts a fresh list, so earlier pages are dropped rather
            // than appended to; until then the shown adapter keeps the list it indexes.
            if (pageMode == 0) {
                products = new ArrayList<>();
            }
            if (ja.length() == 0) {
                // An empty page stops load-more only when paging (pageMode 1); an empty refresh
                // leaves load-more as it was.
                if (pageMode == 1) {
                    refreshLayout.setCanLoadMore(false);
                }
            } else {
                for (int i = 0; i < ja.length(); ++i) {
                    JSONObject item = ja.getJSONObject(i);
                    ProductInfo productInfo = new ProductInfo();
                    productInfo.setProId(item.getString("ProID"));
                    productInfo.setPushStyle(item.getString("ProPushStyle"));
                    productInfo.setPicUrl(item.getString("PicUrl"));
                    productInfo.setTitle(item.getString("Title"));
                    productInfo.setPrice(item.getDouble("Price"));
                    productInfo.setActPrice(item.getDouble("ActPrice"));
                    productInfo.setDiscount(item.getDouble("Discount"));
                    // Kind "0" reads Reward, Count and CountLeft, and the other kinds read the
                    // fields ending in Back.
                    if (kind.equals("0")) {
                        productInfo.setReward(item.getDouble("Reward"));
                        productInfo.setCount(item.getInt("Count"));
                        productInfo.setCountLeft(item.getInt("CountLeft"));
                    } else {
                        productInfo.setReward(item.getDouble("RewardBack"));
                        productInfo.setCount(item.getInt("CountBack"));
                        productInfo.setCountLeft(item.getInt("CountLeftBack"));
                    }
                    productInfo.setStatus(item.getInt("Status"));
                    productInfo.setIsOnSale(item.getInt("IsOnSale"));
                    productInfo.setShopStyle(item.getInt("ShopStyle"));
                    productInfo.setQuanUrl(item.getString("QuanUrl"));
                    productInfo.setCommentCount(item.getInt("CommentCount"));
                    // A missing or non-integer RequirementStyle falls back to 0 here, whereas a
                    // missing field among the other reads aborts the whole page into the catch.
                    try {
                        productInfo.setRequirementStyle(item.getInt("RequirementStyle"));//0 默认
                    } catch (Exception ex2) {
                        productInfo.setRequirementStyle(0);
                    }
                    products.add(productInfo);
                }
                // A page with items turns load-more back on, for example when a refresh follows
                // paging that had reached an empty page.
                refreshLayout.setCanLoadMore(true);
            }
            refreshLayout.setState(0);
            if (rebuildList || pageMode == 0) {
                // 列表
                MyGridLayoutManager gridLayoutManager = new MyGridLayoutManager(this, products.size() > 0 ? 2 : 1);
                productList.setLayoutManager(gridLayoutManager);
                if (gridDecorationAdded == false) {
                    gridDecorationAdded = true;
                    productList.addItemDecoration(new SpacingItemDecoration(15, 1, 1));
                }
                // The adapter receives the products list itself plus the list's current height, so
                // later appends to products reach it through notifyDataSetChanged.
                productAdapter = new ProductSalesAdapter(this, products, productList.getHeight());
                productAdapter.setListener(new ProductSalesAdapter.ProductSalesClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // products is the list this adapter shows until the next first page
                        // rebuilds both.
                        String proID = products.get(position).getProId();
                        Intent intent = new Intent(CategoryActivity.this, ProductDtlActivity.class);
                        intent.putExtra("proID", proID);
                        startActivity(intent);
                    }
                });
                productList.setAdapter(productAdapter);
            } else {
                // Only a next page that keeps the adapter reaches here; its items were added to
                // the list the adapter already holds.
                productAdapter.notifyDataSetChanged();
            }
            // pageMode 0 ends a refresh, anything else ends a load-more.
            if (pageMode == 0) {
                refreshLayout.finishRefresh();
            } else {
                refreshLayout.finishLoadMore();
            }
        } catch (Exception ex) {
            // Reached on malformed JSON or any missing required field, before finishRefresh or
            // finishLoadMore run.
            refreshLayout.setState(3);
        }
    }

    /**
     * Restarts the list at page 1 with pageMode 0 for the current kind and classId; showLoading
     * also becomes rebuildList. categoryReload is cleared here, which is what lets onResume's
     * click reload only once.
     */
    private void reloadProducts(final boolean showLoading) {
        app.categoryReload = false;
        // Raised now rather than when the request goes out, so a response already in flight is
        // stale by the time it arrives.
        loadSeq++;
        if (showLoading) {
            refreshLayout.setState(1);
        }
        // The fetch waits 1000 ms; within that wait, a second reload's fetch will read the newer
        // loadSeq too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchProducts(1, selectedKind, 0, showLoading);
            }
        }, 1000);
    }

    /**
     * Appends to the list that fetchCategories created: first an all-categories entry with empty
     * id and forShort, marked selected, then one entry per server class. Index 0 is therefore the
     * all entry, which matches the starting selectedCategoryIndex of 0. The list and its adapter
     * are bound here, after the data arrives.
     */
    private void parseCategories(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            JSONArray ja = new JSONArray(jo.getString("InfoList"));
            CategoryItem categoryItem = new CategoryItem();
            // An empty forShort makes classId empty, which sends pClass with no value and so no
            // category filter.
            categoryItem.id = "";
            categoryItem.code = "";
            categoryItem.name = "全部";
            categoryItem.forShort = "";
            categoryItem.selected = 1;
            categories.add(categoryItem);
            for (int i = 0; i < ja.length(); ++i) {
                JSONObject item = ja.getJSONObject(i);
                categoryItem = new CategoryItem();
                categoryItem.id = item.getString("ClassID");
                categoryItem.name = item.getString("ClassName");
                categoryItem.code = item.getString("ClassCode");
                categoryItem.forShort = item.getString("ForShort");
                categoryItem.forShortFirst = item.getString("ForShortFirst");
                categoryItem.keywords = item.getString("Keywords");
                categories.add(categoryItem);
            }
            categoryList = (RecyclerView) findViewById(R.id.rvCategory_Select);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            categoryList.setLayoutManager(linearLayoutManager);
            categoryAdapter = new CategorySelAdapter(this, categories);
            categoryAdapter.setOnCategoryClickListener(new CategorySelAdapter.CategoryClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // For example, moving from entry 0 to entry 3 clears entry 0's flag, sets
                    // entry 3's flag and takes classId from entry 3's forShort, before the reload.
                    categories.get(selectedCategoryIndex).selected = 0;
                    classId = categories.get(position).forShort;
                    categories.get(position).selected = 1;
                    selectedCategoryIndex = position;
                    // 按分类重新加载商品
                    reloadProducts(true);
                    // 关闭分类面板，解除锁定
                    categoryPanel.setVisibility(View.GONE);
                    categoryLocked = false;
                    // Redraws the list so the cleared and set selected flags show.
                    categoryAdapter.notifyDataSetChanged();
                }
            });
            categoryList.setAdapter(categoryAdapter);
        } catch (Exception ex) {
        }
    }

    private void initState() {
    }

    //region 初始化
    private void initViews() {
        // Finds and wires the tab, search, badge, bottom-bar and list views. Everything sits in
        // one try, so an exception stops the wiring at that view.
        try {
            // 选择分类
            ((TextView) findViewById(R.id.tvCategory_Sel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCategoryPanel(v);
                }
            });
            cartBadge = (TextView) findViewById(R.id.tvCat_Hint);
            // The badge shows the cart count only when it is above zero; INVISIBLE, unlike GONE,
            // keeps its space in the layout.
            if (app.getCartCount() > 0) {
                cartBadge.setText(Integer.toString(app.getCartCount()));
                cartBadge.setVisibility(View.VISIBLE);
            } else {
                cartBadge.setVisibility(View.INVISIBLE);
            }
            // 选择分类
            categoryPanel = (ConstraintLayout) findViewById(R.id.clCategory_Nav_Sel);
            // 导航
            tkNavLayout = (ConstraintLayout) findViewById(R.id.clCategory_Nav_Tk);
            // The three tabs share one listener class that tells them apart by view id.
            tkNavLayout.setOnClickListener(new TabClickListener());
            mkNavLayout = (ConstraintLayout) findViewById(R.id.clCategory_Nav_Mk);
            mkNavLayout.setOnClickListener(new TabClickListener());
            mfNavLayout = (ConstraintLayout) findViewById(R.id.clCategory_Nav_Mf);
            mfNavLayout.setOnClickListener(new TabClickListener());
            // 导航标识
            tkCurrentIndicator = (ConstraintLayout) findViewById(R.id.clCategory_Nav_Tk_Cur);
            // The first indicator starts as current, so the first tab click has a highlight to
            // clear.
            currentIndicator = tkCurrentIndicator;
            mkCurrentIndicator = (ConstraintLayout) findViewById(R.id.clCategory_Nav_Mk_Cur);
            mfCurrentIndicator = (ConstraintLayout) findViewById(R.id.clCategory_Nav_Mf_Cur);
            // 底部导航
            ((ConstraintLayout) findViewById(R.id.clBottom_Nav_Dd)).setOnClickListener(new BottomNavListener());
            ((ConstraintLayout) findViewById(R.id.clBottom_Nav_Home)).setOnClickListener(new BottomNavListener());
            ((ConstraintLayout) findViewById(R.id.clBottom_Nav_Car)).setOnClickListener(new BottomNavListener());
            ((ConstraintLayout) findViewById(R.id.clBottom_Nav_My)).setOnClickListener(new BottomNavListener());
            // 搜索
            searchText = (TextView) findViewById(R.id.edtSKeyword);
            searchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openActivity(SearchActivity.class);
                }
            });
            // 商品
            productList = (RecyclerView) findViewById(R.id.rvCategory_List);
            // toTopButton is assigned only further down; the listener reads the field when a
            // scroll happens, after initViews has finished.
            productList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Only a downward scroll (dy > 0) shows the button, and scrolling back up does
                    // not hide it; only its own tap hides it.
                    if (dy > 0) {
                        toTopButton.setVisibility(View.VISIBLE);
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            // 返回顶部
            toTopButton = (ConstraintLayout) findViewById(R.id.clTo_Top);
            toTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // scrollToPosition jumps straight to the first item without animating.
                    productList.scrollToPosition(0);
                    toTopButton.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
        }
    }
    //endregion

    //region 获取分类
    private void fetchCategories() {
        // Creates a new, empty categories list before the request, so parseCategories fills it
        // starting from the all entry.
        try {
            categories = new ArrayList<>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String json = app.postRequest("getdata?action=GetProductClass", "&pNum=1");
                    //显示分类
                    Message msg = handler.obtainMessage();
                    msg.what = msgCategories;
                    msg.obj = json;
                    handler.sendMessage(msg);
                }
            }).start();
        } catch (Exception ex) {
        }
    }
    //endregion

    //region 加载下一页
    private void loadNextPage() {
        // Asks for the page after pageIndex as pageMode 1 without a rebuild, e.g. after page 2 it
        // requests page 3 and the results are appended.
        fetchProducts(pageIndex + 1, selectedKind, 1, false);
    }
    //endregion

    protected void showCategoryPanel(View v) {
        // The panel opens only while categoryLocked is false; picking a category hides it again.
        if (!categoryLocked) {
            categoryPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the old highlight, maps the tapped tab to kind "0", "1" or "2", highlights its
     * indicator and reloads with loading shown. Tapping the tab that is already current still
     * reloads it.
     */
    class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            currentIndicator.setBackgroundColor(Color.TRANSPARENT);
            switch (v.getId()) {
                case R.id.clCategory_Nav_Tk:
                    selectedKind = "0";
                    currentIndicator = tkCurrentIndicator;
                    break;
                case R.id.clCategory_Nav_Mk:
                    selectedKind = "1";
                    currentIndicator = mkCurrentIndicator;
                    break;
                case R.id.clCategory_Nav_Mf:
                    selectedKind = "2";
                    currentIndicator = mfCurrentIndicator;
                    break;
            }
            currentIndicator.setBackgroundColor(Color.parseColor("#f90c0c"));
            reloadProducts(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // refreshLayout and handler are set up before initViews and the tab click at the end,
        // because that click's reload uses refreshLayout and its responses come back through
        // handler.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        initState();
        refreshLayout = (PullRefreshLayout) findViewById(R.id.prlCategory_List);
        // Refresh passes showLoading false, which also makes rebuildList false; pageMode 0 still
        // rebuilds the list.
        refreshLayout.setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                // This 1000 ms wait is added to reloadProducts' own 1000 ms, so a pull-to-refresh
                // sends its request about 2 seconds after the gesture.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadProducts(false);
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore() {
                // Load-more waits 1000 ms and then fetches the next page directly, with no second
                // delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextPage();
                    }
                }, 1000);
            }
        });
        // Created during onCreate, so it handles messages on the UI thread; both parse methods
        // update views there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case msgProducts:
                        // The product bundle carries the kind, page mode, rebuild flag and seq
                        // that fetchProducts stored when it sent the request.
                        Bundle b = msg.getData();
                        // pageMode 0 marks a first page or refresh, 1 a next page.
                        int pageMode = Integer.parseInt(b.getString("from"));
                        boolean rebuildList = b.getString("isFirstLoad").equals("1");
                        String kind = b.getString("selKind");
                        String json = msg.obj.toString();
                        // A response to a request sent before the latest reload is dropped; a
                        // dropped next page still ends its load-more.
                        if (b.getInt("seq") != loadSeq) {
                            if (pageMode == 1) {
                                refreshLayout.finishLoadMore();
                            }
                            break;
                        }
                        parseProducts(json, kind, pageMode, rebuildList);
                        break;
                    // The category response has no seq, because categories are fetched only once.
                    case msgCategories:
                        json = msg.obj.toString();
                        parseCategories(json);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // initViews must run before the tab click below, because the tab layouts it clicks are
        // looked up there.
        initViews();
        fetchCategories();
        // 切换分类
        if (app.categoryTab.equals("0")) {
            // categoryTab "0" opens the first tab and "1" the second, and any other value opens
            // the third; performClick runs TabClickListener, which starts the first load.
            tkNavLayout.performClick();
        } else if (app.categoryTab.equals("1")) {
            mkNavLayout.performClick();
        } else {
            mfNavLayout.performClick();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        try {
            // The cart count is read again on every resume, so the badge shows the current count
            // whenever the activity returns.
            if (app.getCartCount() > 0) {
                cartBadge.setText(Integer.toString(app.getCartCount()));
                cartBadge.setVisibility(View.VISIBLE);
            } else {
                cartBadge.setVisibility(View.INVISIBLE);
            }
            // Reopens the tab named by categoryTab, not necessarily the one last selected; the
            // click's reload clears categoryReload again.
            if (app.categoryReload) {
                if (app.categoryTab.equals("0")) {
                    tkNavLayout.performClick();
                } else if (app.categoryTab.equals("1")) {
                    mkNavLayout.performClick();
                } else {
                    mfNavLayout.performClick();
                }
            }
        } catch (Exception ex) {
        }
        super.onResume();
    }

    /**
     * One listener class serves the four bottom-bar views and branches on their ids.
     */
    class BottomNavListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.clBottom_Nav_Home:
                    openActivity(MainActivity.class);
                    break;
                case R.id.clBottom_Nav_Dd:
                    // The orders button opens SellerOrderActivity when app.userType is 1 and
                    // OrderActivity for any other type.
                    if (app.userType == 1) {
                        openActivity(SellerOrderActivity.class);
                    } else {
                        openActivity(OrderActivity.class);
                    }
                    break;
                case R.id.clBottom_Nav_Car:
                    openActivity(ShopCarActivity.class);
                    break;
                case R.id.clBottom_Nav_My:
                    openActivity(MyActivity.class);
                    break;
            }
        }
    }
}
