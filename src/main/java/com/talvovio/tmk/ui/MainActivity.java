/*
 * Builds the home screen: a two-column product grid whose header view holds a banner pager, a grid
 * of reward items, a people count and shortcut buttons, plus a cart badge and bottom navigation.
 * Each loader fetches from the server on its own thread and sends the raw reply to handler, whose
 * what code chooses the parse or update step that then runs on the main looper. Pull-to-refresh
 * reruns all five loaders, and load-more appends the next product page. Banner auto-scroll shares
 * currentBannerIndex between a scheduled executor thread, messageHandler and the page listener.
 * initViews must run after setContentView, and it assigns handler before the first loads start.
 */
package com.talvovio.tmk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.ProductAdapter;
import com.talvovio.tmk.adapter.RewardAdapter;
import com.talvovio.tmk.model.AccountInfo;
import com.talvovio.tmk.model.ProductInfo;
import com.talvovio.tmk.model.WithdrawInfo;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.FullImageView;
import com.talvovio.tmk.custom.MyGridLayoutManager;
import com.talvovio.tmk.custom.SpacingItemDecoration;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.libs.RefreshListener;
import com.talvovio.tmk.ui.car.ShopCarActivity;
import com.talvovio.tmk.ui.order.OrderActivity;
import com.talvovio.tmk.ui.seller.SellerOrderActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主界面UI实现类
 */
public class MainActivity extends BaseActivity {

    private long lastRefreshTime = 0;

    /**
     * Backing list shared with loveAdapter: parseProducts clears it for page one and appends to it
     * for later pages, and the item click listener reads it by the clicked position.
     */
    private List<ProductInfo> loveProducts;
    private RecyclerView loveRecyclerView;
    private ProductAdapter loveAdapter;


    private TextView cartBadge;

    private PullRefreshLayout refreshLayout;


    private ConstraintLayout toTopLayout;


    private View headView;



    private ViewPager bannerPager;
    private ScheduledExecutorService bannerScheduler;
    /**
     * What codes for handler; each loader thread sets one, and the switch in initViews uses it to
     * pick the matching parse or update step.
     */
    private final int MSG_BANNER = 1;
    private final int MSG_JXJ =2;
    private final int MSG_PRODUCTS = 3;
    private final int MSG_QG_COUNT = 4;
    private final int MSG_CART_COUNT = 5;
    /**
     * Written by the scheduler thread in AutoScrollTask and by onPageSelected on the main thread,
     * and read by messageHandler to move the pager.
     */
    private int currentBannerIndex = 0;
    /**
     * Last page requested, not the last page received, because loadProducts sets it before the
     * request is sent.
     */
    private int productPageIndex=1;


    private RecyclerView rvJxj;
    private List<WithdrawInfo> jxjItems;
    private RewardAdapter jxjAdapter;

    private List<AccountInfo> banners;//幻灯数据
    private List<FullImageView> bannerViews;//幻灯展示View
    private List<View> dotViews;//幻灯下面的点
    private List<View> activeDotViews;//显示出来的点
    private View dot0,dot1,dot2,dot3,dot4;//幻灯小点


    private FullImageView defaultAdImage;//默认广告图（用于占位）
    private ConstraintLayout defaultJxjLayout;//默认激励金与数据（用于占位）

    /**
     * 准备工作
     */
    private void prepare(){

    }

    /**
     * 加载幻灯数据
     */
    private void loadBanners(){
        // The thread only fetches; parsing happens later in parseBanners on handler's looper,
        // where touching views is allowed.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String content = app.postRequest("getdata?action=GetAd0","");
                Message msg = handler.obtainMessage();
                msg.what = MSG_BANNER;
                msg.obj = content;
                handler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * 解析幻灯数据
     * @param response 服务器响应数据
     */
    private void parseBanners(String response){
        // Rebuilt on every load; if parsing throws partway, banners read before the failure stay
        // and the rest are dropped.
        banners = new ArrayList<AccountInfo>();
        AccountInfo info = new AccountInfo();

        try {
            JSONObject responseParser = new JSONObject(response);
            JSONArray data = new JSONArray(responseParser.getString("InfoList"));
            // Only five dot views exist, and createBannerViews and the page listener read dotViews
            // by banner index, so at most five banners are kept.
            for(int i=0;i<data.length() && i<5;i++){
                JSONObject item = data.getJSONObject(i);

                info= new AccountInfo();
                info.setTitle(item.getString("AdTitle"));//图片名称
                info.setPicUrl(item.getString("AdPic"));//图片地址
                info.setLink(item.getString("AdLink"));//点击后的跳转地址
                info.setEnabled(false);

                banners.add(info);
            }
        }catch (Exception ex){

        }

        //初始化幻灯相关列表
        bannerViews = new ArrayList<FullImageView>();

        // Dots are looked up again from headView on each parse, in fixed order dot0 to dot4, so
        // dotViews index i matches banner index i.
        dotViews = new ArrayList<View>();
        activeDotViews = new ArrayList<View>();
        dot0 = headView.findViewById(R.id.v_dot0);
        dot1 = headView.findViewById(R.id.v_dot1);
        dot2 = headView.findViewById(R.id.v_dot2);
        dot3 = headView.findViewById(R.id.v_dot3);
        dot4 = headView.findViewById(R.id.v_dot4);
        dotViews.add(dot0);
        dotViews.add(dot1);
        dotViews.add(dot2);
        dotViews.add(dot3);
        dotViews.add(dot4);

        //创建幻灯图
        createBannerViews();

        //初始化Pager
        bannerPager = (ViewPager) headView.findViewById(R.id.vp);
        // A fresh adapter and listener are set each time, so a refresh swaps in the new banner
        // list.
        bannerPager.setAdapter(new BannerPagerAdapter());
        bannerPager.setOnPageChangeListener(new BannerPageChangeListener());

        if(banners.size()>0){
            //如果幻灯图存在，就隐藏默认图
            defaultAdImage.setVisibility(View.INVISIBLE);
        }

        //启动幻灯自动切换
        startAutoScroll();

    }

    /**
     * 根据幻灯数据创建幻灯View
     */
    private void createBannerViews(){
        // Builds one image view per banner in the same order as banners, because
        // BannerPagerAdapter takes page i straight from bannerViews. Glide shows pic_loading while
        // loading and also on error, and caches to disk.
        for(int i=0;i<banners.size();i++){
            //创建幻灯图片
            FullImageView imageView = new FullImageView(this);
            Glide.with(this).load(banners.get(i).getPicUrl())
                    .placeholder(R.drawable.pic_loading).error(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            bannerViews.add(imageView);

            //设置幻灯图下方小点的可见性
            dotViews.get(i).setVisibility(View.VISIBLE);
            // Only dots for banners that exist are made visible; with three banners, dot3 and dot4
            // keep the visibility set in the layout.
            activeDotViews.add(dotViews.get(i));//填充显示的小点列表
        }
    }


    /**
     * 开启任务，开始轮流播放幻灯
     */
    private void startAutoScroll(){
        //停止上一次启动的轮播任务
        if(bannerScheduler!=null){
            // A refresh calls parseBanners again, so the earlier executor is shut down before a
            // new one starts and only one scroll task runs at a time.
            bannerScheduler.shutdown();
        }
        bannerScheduler = Executors.newSingleThreadScheduledExecutor();
        // First step one second after start, then one page every five seconds.
        bannerScheduler.scheduleAtFixedRate(new AutoScrollTask(),1,5, TimeUnit.SECONDS);
    }

    /**
     * 加载购物车中的商品数量
     */
    private void loadCartCount(){
        // Without a user token there is no cart to count, so no request is made and the badge
        // keeps its current state.
        if(TextUtils.isEmpty(app.getUserToken()))return;

        // The token is URL-encoded because it is appended to a form-style body as the token field.
        final String data = "&token="+ TextUtil.encodeUrl(app.getUserToken());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String response = app.postRequest("getdatauser?action=GetCartCount",data);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("Code");

                    // Only a reply with Code 1 updates the cached count; any other code, or a
                    // reply that cannot be parsed, changes nothing and sends no message.
                    if(code==1){
                        app.setCartCount(jsonObject.getInt("Info"));

                        // The message carries no count; the handler reads it from
                        // app.getCartCount, where the line above stored it.
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_CART_COUNT;
                        handler.sendMessage(msg);
                    }
                }catch (Exception ex){

                }

            }
        });
        thread.start();
    }


    /**
     * Wires all views and listeners, then starts the first loads. It must run after
     * setContentView, since it looks up views in that layout.
     */
    private void initViews(){
        //初始化商品列表
        loveProducts = new ArrayList<ProductInfo>();
        loveRecyclerView = (RecyclerView) findViewById(R.id.rvLove);

        // The header is inflated with no parent so the product adapter can place it as its header
        // row.
        headView = LayoutInflater.from(this).inflate(R.layout.main_head_view,null);

        loveAdapter = new ProductAdapter(this,loveProducts, 50);
        loveAdapter.setHeaderView(headView);
        loveAdapter.setItems(loveProducts);
        loveAdapter.setListener(new ProductAdapter.ProductItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // getProId holds the ProID value, as set in parseProducts, which is why it
                // is sent as "proID".
                ProductInfo info = loveProducts.get(position);
                String proId = info.getProId();

                Bundle bundle = new Bundle();
                bundle.putString("proID", proId);
                MainActivity.this.openActivity(ProductDtlActivity.class, bundle);
            }
        });

        // Two columns per row for the product grid.
        loveRecyclerView.setLayoutManager(new MyGridLayoutManager(this,2));
        // Guards against adding the spacing decoration twice, which would double the gaps between
        // items.
        if(!this.spacingAdded) {
            this.spacingAdded = true;
            this.loveRecyclerView.addItemDecoration(new SpacingItemDecoration(10, 1, 0));
        }

        loveRecyclerView.setAdapter(loveAdapter);
        loveRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls show the top button; it is hidden again only when it is
                // tapped.
                if(dy>0){
                    toTopLayout.setVisibility(View.VISIBLE);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        //分享按钮
        ((ConstraintLayout)headView.findViewById(R.id.clMain_Share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCategoryClick(v);
            }
        });

        //返利按钮
        ((ConstraintLayout)headView.findViewById(R.id.clMain_Rebate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCategoryClick(v);
            }
        });

        //限量购按钮
        ((ConstraintLayout)headView.findViewById(R.id.clMain_LimitGou)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCategoryClick(v);
            }
        });

        //激励金更多按钮
        ((TextView)headView.findViewById(R.id.txtJxjMore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCategoryClick(v);
            }
        });

        //分享新品按钮
        ((ConstraintLayout)headView.findViewById(R.id.clFx_New)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCategoryClick(v);
            }
        });

        //初始化刷新
        refreshLayout = (PullRefreshLayout) findViewById(R.id.prlLove);
        // onRefresh reloads page one with loadMore false, so parseProducts replaces the list and
        // productPageIndex goes back to 1.
        refreshLayout.setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {

                loadBanners();
                loadJxj();
                loadQgCount();
                loadProducts(1, false);
                loadCartCount();

                // Called right after the loader threads start, so the refresh indicator closes
                // before any reply arrives; each view updates later when its message is handled.
                refreshLayout.finishRefresh();
            }

            @Override
            public void onLoadMore() {
                //加载更多
                Handler handler = new Handler();
                // Waits one second before requesting the next page.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextPage();
                    }
                },1000);
            }
        });

        //默认广告图
        defaultAdImage = (FullImageView) headView.findViewById(R.id.imgAd_Default);
        defaultJxjLayout = (ConstraintLayout)headView.findViewById(R.id.clTxj_Default);

        //TOP按钮
        toTopLayout = (ConstraintLayout) findViewById(R.id.clTo_Top);
        toTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps straight to the first row, header included, and hides the button until the
                // next downward scroll.
                loveRecyclerView.scrollToPosition(0);
                toTopLayout.setVisibility(View.GONE);
            }
        });

        //初始化底部导航
        ((ConstraintLayout)findViewById(R.id.clBottom_Nav_Dd)).setOnClickListener(new BottomNavClickListener());
        ((ConstraintLayout)findViewById(R.id.clBottom_Nav_Fl)).setOnClickListener(new BottomNavClickListener());
        ((ConstraintLayout)findViewById(R.id.clBottom_Nav_Car)).setOnClickListener(new BottomNavClickListener());
        ((ConstraintLayout)findViewById(R.id.clBottom_Nav_My)).setOnClickListener(new BottomNavClickListener());

        //搜索按钮
        ((TextView)findViewById(R.id.edtSearch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(SearchActivity.class);
            }
        });

        cartBadge = (TextView) findViewById(R.id.tvCat_Hint);

        //初始化回调
        this.handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every case runs on the looper this handler was built on, so the parse methods
                // can change views directly.
                switch (msg.what) {
                    case MSG_BANNER:
                        String content = msg.obj.toString();
                        parseBanners(content);
                        break;
                    case MSG_PRODUCTS:
                        content = msg.obj.toString();
                        // arg1 is 1 for a load-more page, which parseProducts appends, and 0 for a
                        // first page or refresh, which replaces the list.
                        if(msg.arg1==0){
                            parseProducts(content,false);
                        }else{
                            parseProducts(content,true);
                        }

                        break;
                    case MSG_QG_COUNT:
                        int count = msg.arg1;
                        TextView qgCount = (TextView)headView.findViewById(R.id.txtFx_Qg_Count);
                        qgCount.setText(String.valueOf(count));
                        break;
                    case MSG_JXJ:
                        content = msg.obj.toString();
                        parseJxj(content);
                        break;
                    case MSG_CART_COUNT:
                        // The badge shows the cached count only when it is above zero; a count of
                        // 0 hides it but keeps its layout space.
                        if(app.getCartCount()>0){
                            cartBadge.setText(Integer.toString(app.getCartCount()));
                            cartBadge.setVisibility(View.VISIBLE);
                        }else{
                            cartBadge.setVisibility(View.INVISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // A failed check only shows a toast; the loaders below still run.
        if(!isNetworkAvailable(this)){
            showToast("网络连接失败，请检查网络！");
        }

        // These come after handler is assigned because each loader's thread sends its result to
        // handler.
        loadBanners();//加载幻灯数据
        loadJxj();
        loadQgCount();
        loadProducts(1,false);//首次加载商品数据
        loadCartCount();
    }



    /**
     * 加载下一页商品数据
     */
    private void loadNextPage(){
        // After page 1, this asks for page 2 and loadProducts sets productPageIndex to 2, so the
        // next call asks for page 3.
        loadProducts(productPageIndex + 1,true);

    }

    /**
     * Starts false, so the first initViews call adds the decoration.
     */
    private boolean spacingAdded = false;

    /**
     * 加载商品数据
     * @param pageIndex 页码
     */
    public void loadProducts(final int pageIndex,final boolean loadMore){
        // Set at request time; a failed or empty reply does not roll it back.
        productPageIndex = pageIndex;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Pages are 30 items each; pageIndex is inserted into the query string, and the
                // body is empty.
                String content = app.postRequest("getdata?action=GetProductFl&pStyle=1&pageIndex="+pageIndex+"&pageSize=30","");

                Message msg = handler.obtainMessage();
                msg.what = MSG_PRODUCTS;
                // The loadMore flag travels in arg1 so the handler knows whether to append or
                // replace.
                msg.arg1 = loadMore?1:0;
                msg.obj = content;
                handler.sendMessage(msg);

            }
        });
        thread.start();
    }

    /**
     * 解析商品数据
     * @param response 服务器响应数据
     */
    private void parseProducts(String response,boolean loadMore){

        try {
            JSONObject responseParser = new JSONObject(response);
            JSONArray data = new JSONArray(responseParser.getString("InfoList"));
            // A first page or refresh replaces the list; only a next page appends to it.
            if(!loadMore) loveProducts.clear();

            // An empty page turns load-more off; a page with any items turns it back on.
            if(data.length()>0){
                refreshLayout.setCanLoadMore(true);

            }else{
                refreshLayout.setCanLoadMore(false);
            }
            for(int i=0;i<data.length();i++){
                JSONObject item = data.getJSONObject(i);
                ProductInfo info = new ProductInfo();
                info.setProId(item.getString("ProID"));
                info.setPushStyle(item.getString("ProPushStyle"));
                info.setPicUrl(item.getString("PicUrl"));
                info.setTitle(item.getString("Title"));
                info.setPrice(item.getDouble("Price"));
                info.setActPrice(item.getDouble("ActPrice"));
                info.setDiscount(item.getDouble("Discount"));
                info.setReward(item.getDouble("RewardBack"));
                info.setCount(item.getInt("CountBack"));
                info.setCountLeft(item.getInt("CountLeftBack"));
                info.setStatus(item.getInt("Status"));
                info.setIsOnSale(item.getInt("IsOnSale"));

                info.setShopStyle(item.getInt("ShopStyle"));
                info.setQuanUrl(item.getString("QuanUrl"));
                info.setCommentCount(item.getInt("CommentCount"));
                // RequirementStyle may be absent, in which case the requirement style defaults to 0.
                try {
                    info.setRequirementStyle(item.getInt("RequirementStyle"));
                }catch (Exception ex){
                    info.setRequirementStyle(0);
                }

                loveProducts.add(info);
            }
        } catch (Exception ex) {

        }

        // Runs even when parsing failed, so the load-more state always ends and the grid redraws
        // with whatever the list now holds.
        refreshLayout.finishLoadMore();
        this.loveAdapter.notifyDataSetChanged();
    }


    /**
     * 搜索分类点击响应
     *
     * @param view 被点击的View
     */
    protected void onCategoryClick(View view) {
        Intent intent = new Intent(this, CategoryActivity.class);
        // Sets which tab CategoryActivity uses: share and limited-purchase views map to "0" and
        // "2", rebate to "1", the reward "more" text to "0" and the new-share button to "1". Other
        // ids leave categoryTab unchanged.
        switch (view.getId()) {
            case R.id.clMain_Share:
                app.categoryTab = "0";
                break;
            case R.id.clMain_Rebate:
                app.categoryTab = "1";
                break;
            case R.id.clMain_LimitGou:
                app.categoryTab = "2";
                break;
            case R.id.txtJxjMore:
                app.categoryTab = "0";
                break;
            case R.id.clFx_New:
                app.categoryTab = "1";
                break;

        }
        // Set before startActivity on every click, whichever view was tapped.
        app.categoryReload = true;
        startActivity(intent);
    }

    /**
     * 加载激励金数据
     */
    public void loadJxj(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String content = app.postRequest("getdata?action=GetProductJxj","");

                Message msg = handler.obtainMessage();
                msg.what = MSG_JXJ;
                msg.obj = content;
                handler.sendMessage(msg);

            }
        });
        thread.start();
    }

    /**
     * 解析激励金数据
     * @param response 服务器响应数据
     */
    private void parseJxj(String response){
        // Rebuilt on every load; on a parse failure, items read before it stay and the rest are
        // dropped.
        jxjItems = new ArrayList<WithdrawInfo>();

        try {
            JSONObject responseParser = new JSONObject(response);
            JSONArray data = new JSONArray(responseParser.getString("InfoList"));

            for(int i=0;i<data.length();i++){
                JSONObject item = data.getJSONObject(i);

                WithdrawInfo info = new WithdrawInfo();
                info.setProId(item.getString("ProID"));
                info.setPicUrl(item.getString("PicUrl"));
                info.setTitle(item.getString("Title"));
                // usedCount holds the consumed amount as text. With Count 100 and CountLeft 37 it is
                // "63".
                info.setUsedCount(Integer.toString(item.getInt("Count")-item.getInt("CountLeft")));
                info.setCountLeft(item.getString("CountLeft"));
                info.setPushStyle(item.getInt("ProPushStyle"));
                jxjItems.add(info);
            }
        }catch (Exception ex){

        }

        // The placeholder is hidden only when at least one reward item was parsed.
        if(jxjItems.size()>0){
            defaultJxjLayout.setVisibility(View.INVISIBLE);
        }
        rvJxj = (RecyclerView) headView.findViewById(R.id.rvJxj);
        // Reward items are laid out three per row, and a new layout manager and adapter are set on
        // each load.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        rvJxj.setLayoutManager(layoutManager);
        //初始化适配器
        jxjAdapter = new RewardAdapter(this,jxjItems);
        jxjAdapter.setOnItemClickListener(new RewardAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                WithdrawInfo info = jxjItems.get(position);
                String proId = info.getProId();

                Bundle bundle = new Bundle();
                bundle.putString("proID", proId);
                MainActivity.this.openActivity(ProductDtlActivity.class, bundle);
            }
        });

        rvJxj.setAdapter(jxjAdapter);
    }

    /**
     * 加载去购人数
     */
    public void loadQgCount(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String content = app.postRequest("getdata?action=GetPeopleCountQg","");

                // Stays 0 when the request or parse fails, so the header then shows "0".
                int count = 0;

                try {
                    JSONObject json = new JSONObject(content);
                    count = json.getInt("Info");
                } catch (Exception ex) {

                }

                Message msg = handler.obtainMessage();
                msg.what = MSG_QG_COUNT;
                msg.arg1 = count;
                handler.sendMessage(msg);

            }
        });
        thread.start();
    }

    /**
     * 覆写父类的方法：创建Activity时调用
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, which finds views in this layout.
        setContentView(R.layout.activity_main);

        prepare();
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops the banner task, which would otherwise keep running and hold this activity.
        if(bannerScheduler!=null){
            bannerScheduler.shutdown();
        }
        super.onDestroy();
    }

    /**
     * 从别处切换到当前Activity时执行
     */
    @Override
    protected void onResume(){
        // Updates the badge from the cached count without a request, using the same rule as the
        // MSG_CART_COUNT case.
        setTheme(R.style.Theme);

        if(app.getCartCount()>0){
            cartBadge.setText(Integer.toString(app.getCartCount()));
            cartBadge.setVisibility(View.VISIBLE);
        }else{
            cartBadge.setVisibility(View.INVISIBLE);
        }

        super.onResume();
    }




    class BottomNavClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // With no network, the toast shows and navigation is blocked for all four buttons.
            if(!isNetworkAvailable(MainActivity.this)){
                showToast("网络连接失败，请检查网络！");
                return;
            }
            switch (v.getId()){
                case R.id.clBottom_Nav_Fl:
                    openActivity(CategoryActivity.class);
                    break;
                case R.id.clBottom_Nav_Dd:
                    // userType 1 opens the seller order screen; every other value opens the normal
                    // order screen.
                    if(app.userType==1){
                        openActivity(SellerOrderActivity.class);
                    }else{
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

    //图片滚动任务
    private class AutoScrollTask implements Runnable{
        @Override
        public void run() {
            // Locks on the pager object set by the latest parseBanners while the index is stepped
            // and the message is sent.
            synchronized (bannerPager){
                 // Wraps to the first banner after the last: with three banners, index 2 becomes
                 // 0.
                 currentBannerIndex = (currentBannerIndex+1)%bannerViews.size();
                 messageHandler.obtainMessage().sendToTarget();
            }
        }
    }

    //切换任务的handler
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // messageHandler is built with the no-argument constructor during activity
            // construction, so it uses that thread's looper; the pager is moved here instead of on
            // the scheduler thread.
            bannerPager.setCurrentItem(currentBannerIndex);
        }
    };



    //幻灯片的适配器
    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Page count follows banners, and bannerViews must have the same length, which
            // createBannerViews ensures.
            return banners.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reuses the prebuilt view for this position instead of creating one, so each banner
            // image is loaded once per parse.
            View bannerView = bannerViews.get(position);
            container.addView(bannerView);

            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            return bannerView;
        }

        /**
         * Removes the page view when the pager drops it; instantiateItem adds the same view back
         * if the page is shown again.
         */
        @Override
        public void destroyItem(View container, int position, Object view) {
            ((ViewPager)container).removeView((View)view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // A page matches its key only by identity, because instantiateItem returns the view
            // itself as the key.
            if(view==o){
                return true;
            }
            return false;
        }

        @Override
        public Parcelable saveState() {
            // Returns null, so no adapter state is saved.
            return null;
        }
    }

    //幻灯切换监听器
    private class BannerPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Index of the dot now shown as focused, so the next page change can turn it back to
         * normal.
         */
        private int currentDot= 0;//当前下标

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps auto-scroll in step with manual swipes: after a swipe to page 2, the next tick
            // moves to page 3. The old dot is reset before the new one is focused, so exactly one
            // dot is focused.
            currentBannerIndex = position;

            //小点切换
            dotViews.get(currentDot).setBackgroundResource(R.drawable.dot_normal);
            dotViews.get(position).setBackgroundResource(R.drawable.dot_focused);



            currentDot = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
