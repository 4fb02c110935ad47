/*
 * Shows one product's detail page. onCreate reads the product id from the launching intent,
 * loadProductData fetches the product through app.postRequest and fills the texts, the picture
 * lists and a grid of extra pictures, and initViewPager then builds a swipeable gallery with one
 * dot per page. The bottom buttons open the item or its shop in the store app or a browser, add
 * the item to the cart, or start a two-step order whose confirm and success dialogs come back
 * through onActivityResult. A popup menu offers favoriting and sharing; the share choice routes to
 * QQ, WeChat or the Weibo screen, and the share kind kept on the app object decides how later
 * results and onResume are read. A login screen opens whenever the token is empty or a server
 * reply's Info mentions the token.
 */
package com.talvovio.tmk.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.talvovio.tmk.MyPublic;
import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.ProductPicAdapter;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.custom.FullImageView;
import com.talvovio.tmk.ui.car.ShopCarActivity;
import com.talvovio.tmk.ui.order.OrderActivity;
import com.talvovio.tmk.weibo.WbShareActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * 描述：商品详情Activity
 */

public class ProductDtlActivity extends BaseActivity{

    /**
     * onActivityResult tests getDialogRequestCode before this value. If the two were ever equal, the order
     * dialog's result would be taken as a purchase confirmation.
     */
    private static int orderRequestCode = 100;

    /**
     * The four dot views in layout order; DotPageListener indexes this list by page position.
     */
    private List<View> dotViews;
    /**
     * Dots made visible by loadPageImages, one per gallery picture, in page order.
     */
    private List<View> selectedDots;
    /**
     * Gallery views, one per entry of picUrls when the gallery was built; ImagePagerAdapter hands
     * them out by position.
     */
    private List<FullImageView> pageImages;

    /**
     * Top bar overlay whose opacity follows the scroll position of the content.
     */
    private ConstraintLayout toolBarMove;
    /**
     * Label of the last bottom button; loadProductData sets it to claim or buy wording once
     * proPushStyle is known.
     */
    private TextView bottomActionText;
    private ConstraintLayout inCarLayout;

    /**
     * Store-side ids read from the server reply and used only to build the item and shop links;
     * requests to this app's server use proId instead.
     */
    private String productId;
    private String shopId;
    /**
     * 0 marks the reward-claim kind of product, any other value the cash-back purchase kind; it
     * picks the labels, which count fields are read, the order action and the order kind passed to
     * the order list.
     */
    private int proPushStyle;

    /**
     * Title, description, link and main picture are filled by loadProductData and passed unchanged
     * to every share path.
     */
    private String title;
    private String description = "";
    private String shareUrl;
    private String picUrl;

    /**
     * Gallery pictures: the main picture plus at most the first three extra pictures, so never
     * more than four, the number of dot views.
     */
    private List<String> picUrls;
    /**
     * Every extra picture, shown in the non-scrolling grid below the gallery.
     */
    private List<String> otherPicUrls;
    private RecyclerView otherPicView;
    private ProductPicAdapter otherPicAdapter;
    /**
     * Rebuilt on each menu tap and kept in a field so the item listeners can dismiss it.
     */
    private PopupWindow popupWindow;

    /**
     * Created in initViews; passed both to the QQ share call and to Tencent.onActivityResultData
     * so the share outcome reaches the same toasts.
     */
    private QqShareListener qqShareListener;

    private ViewPager viewPager;
    private View firstDot;
    private View secondDot;
    private View thirdDot;
    private View fourthDot;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Product id from the launching intent's proID extra; the product, cart, favorite and order
     * requests all send it as pProId.
     */
    private String proId;//商品ID

    /**
     * Index of the gallery page last selected, updated by DotPageListener.
     */
    private int currentPage = 0;

    /**
     * 描述：Bottom按键点击事件
     */
    class BottomClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Every bottom action, even just opening the item, needs a login token. The login
            // result returns under getLoginRequestCode.
            if(TextUtils.isEmpty(app.getUserToken())){
                //登录
                Intent intent = new Intent(ProductDtlActivity.this, LoginActivity.class);
                startActivityForResult(intent, app.getLoginRequestCode());

                return;
            }

            // Each case matches one of the four bottom layouts that initViews gives this listener.
            switch (v.getId()) {
                case R.id.clProDtl_Bottom_See:
                    //查看原商品
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");

                    // The web link is the fallback; when the store app's package is installed the
                    // same path under its own scheme opens the item directly there. For productId
                    // 123 the web form ends in item.htm?id=123.
                    String url = "https://item.taobao.com/item.htm?id=" + productId;
                    if(MyPublic.isPackageInstalled(ProductDtlActivity.this,"com.taobao.taobao")){
                        url = "taobao://item.taobao.com/item.htm?id=" + productId;
                    }

                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    startActivity(intent);
                    break;
                case R.id.clProDtl_Bottom_Shop:
                    //进入淘宝店铺
                    Intent shopIntent = new Intent();
                    shopIntent.setAction("android.intent.action.VIEW");

                    // Same scheme swap as for the item link, keyed by shopId.
                    String shopUrl = "https://shop.m.taobao.com/shop/shop_index.htm?shop_id=" + shopId;
                    if(MyPublic.isPackageInstalled(ProductDtlActivity.this,"com.taobao.taobao")){
                        shopUrl = "taobao://shop.m.taobao.com/shop/shop_index.htm?shop_id=" + shopId;
                    }

                    Uri shopUri = Uri.parse(shopUrl);
                    shopIntent.setData(shopUri);
                    startActivity(shopIntent);
                    break;
                case R.id.clProDtl_Bottom_InCar:
                    //添加到购物车
                    addToCart();
                    break;
                // Passing true only shows the confirm dialog; the order request itself is sent
                // later, from onActivityResult.
                case R.id.clProDtl_Bottom_GetXc:
                    //领取佣金
                    submitOrder(true);

                    break;
            }
        }
    }


    /**
     * In the sending pass it picks OrderTkAdd for the claim kind or OrderFlAdd for the purchase
     * kind and posts the URL-encoded token with proId. On Code 1 it sets orderReload and opens the
     * success dialog under orderRequestCode; an Info that mentions the token opens login; any
     * other reply shows Info as a toast, and a reply that cannot be parsed shows the failure text.
     */
    private void submitOrder(boolean isConfirm){
        try {
            String confirmBuy = proPushStyle == 0 ? "是否确认领取？" : "是否确认购买？";
            String confirmHint = proPushStyle == 0 ? "领取薪酬后，完成推广要求才可以得到薪酬哦" : "在平台下单后，再去淘宝购买才可以获得返现哦";

            // Ordering takes two passes. The confirm dialog returns through onActivityResult under
            // getDialogRequestCode, and a result of 1 calls this method again with false to send the order.
            if (isConfirm) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("msg", confirmBuy);
                intent.putExtra("hint", confirmHint);
                startActivityForResult(intent, app.getDialogRequestCode());
            } else {
                String action = proPushStyle == 0 ? "getdatauser?action=OrderTkAdd" : "getdatauser?action=OrderFlAdd";
                String params = "&token=" + TextUtil.encodeUrl(app.getUserToken())
                        + "&pProId=" + proId;
                String result = app.postRequest(action, params);

                // Closes the loading prompt that onActivityResult opened before scheduling this
                // call, whatever the reply turns out to be.
                hideLoading();

                String Info;
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    int ret = jsonObj.getInt("Code");
                    Info = jsonObj.getString("Info");
                    if (ret == 1) {
                        //下单成功
                        app.orderReload = true;

                        Intent intent = new Intent(this, DialogActivity.class);
                        intent.putExtra("msg", "温馨提示");
                        intent.putExtra("hint", "下单成功，请在订单中查看");
                        intent.putExtra("ok", "查看");
                        // A result of 1 from this dialog makes onActivityResult open the order
                        // list and close this page.
                        startActivityForResult(intent, orderRequestCode);

                        return;
                    } else if (Info.contains("token")) {
                        //token过期

                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivityForResult(intent, app.getLoginRequestCode());

                        return;
                    }
                } catch (Exception e) {
                    // A reply that is not JSON or lacks Code or Info lands here; the toast below
                    // then shows this text.
                    Info = "下单失败！";
                }

                Toast.makeText(this, Info, Toast.LENGTH_LONG).show();
            }
        }catch(Exception e){

        }
    }

    /**
     * Wires the six top bar icons (two per action, one for each of the two bars) and the four
     * bottom buttons, and makes the overlay bar fade in as the content scrolls.
     */
    private void initViews(){
        try{
            //初始化标题栏
            ((ImageView)findViewById(R.id.imgProDtl_Back)).setOnClickListener(new TopBarClickListener());
            ((ImageView)findViewById(R.id.imgPro_Dtl_Back)).setOnClickListener(new TopBarClickListener());

            ((ImageView)findViewById(R.id.imgProDtl_Cart)).setOnClickListener(new TopBarClickListener());
            ((ImageView)findViewById(R.id.imgPro_Dtl_Cart)).setOnClickListener(new TopBarClickListener());

            ((ImageView)findViewById(R.id.imgProDtl_Menu)).setOnClickListener(new TopBarClickListener());
            ((ImageView)findViewById(R.id.imgPro_Dtl_Menu)).setOnClickListener(new TopBarClickListener());

            //初始化Bottom

            ((ConstraintLayout)findViewById(R.id.clProDtl_Bottom_See)).setOnClickListener(new BottomClickListener());
            ((ConstraintLayout)findViewById(R.id.clProDtl_Bottom_Shop)).setOnClickListener(new BottomClickListener());
            ((ConstraintLayout)findViewById(R.id.clProDtl_Bottom_InCar)).setOnClickListener(new BottomClickListener());
            ((ConstraintLayout)findViewById(R.id.clProDtl_Bottom_GetXc)).setOnClickListener(new BottomClickListener());
            // Kept in a field because loadProductData changes its text after the product kind is
            // known.
            bottomActionText = (TextView)findViewById(R.id.tvProDtl_Bottom_GetXc);

            toolBarMove = (ConstraintLayout)findViewById(R.id.clProDtl_ToolBar_Move);
            NestedScrollView scrollView = (NestedScrollView)findViewById(R.id.nsvProDtl_Content);
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Opacity grows with the scroll offset: scrollY 437 gives 0.437, rounded half
                    // up to two places as 0.44, and scrollY 1000 gives 1.0.
                    float alpha = scrollY / 1000f;
                    alpha = new BigDecimal(alpha).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                    // From 2000 onward nothing is updated, so the bar keeps the last values it was
                    // given.
                    if (scrollY < 2000) {
                        toolBarMove.setBackgroundColor(Color.parseColor("#FE5500"));
                        toolBarMove.setAlpha(alpha);
                    }
                }
            });

            //初始化QQ分享监听器
            qqShareListener = new QqShareListener();

        }catch(Exception e){

        }
    }

    /*捕获标题栏中的点击事件*/
    class TopBarClickListener implements View.OnClickListener{

        /**
         * Back, cart and menu each have one icon per top bar, and both ids of a pair lead to the
         * same handler.
         */
        public void onClick(View v) {
            switch(v.getId())
            {
                case R.id.imgProDtl_Back:
                    onBackClick(v);
                    break;
                case R.id.imgProDtl_Cart:
                    onCartClick(v);
                    break;
                case R.id.imgProDtl_Menu:
                    showMenu(v);
                    break;
                case R.id.imgPro_Dtl_Back:
                    onBackClick(v);
                    break;
                case R.id.imgPro_Dtl_Cart:
                    onCartClick(v);
                    break;
                case R.id.imgPro_Dtl_Menu:
                    showMenu(v);
                    break;
            }
        }
    }

    /**
     * Fetches the product by proId and fills the page; with no network it shows a toast and closes
     * the activity instead. picUrls and otherPicUrls are replaced with new lists before parsing,
     * so each call starts from empty lists, and the grid adapter is rebuilt on the new
     * otherPicUrls even when the reply fails.
     */
    private void loadProductData()
    {
        if ( !isNetworkAvailable(this) )
        {
            showToast("网络连接失败，请检查网络！");
            finish();
        }
        else
        {
            final String getProductUrl = "getdata?action=GetProduct&pProId="+proId;

            String resultData = app.postRequest(getProductUrl, "");

            String price = "";

            picUrls = new ArrayList<String>();
            otherPicUrls = new ArrayList<String>();


            try {
                JSONObject reader = new JSONObject(resultData);
                int ret = reader.getInt("Code");
                String Info = reader.getString("Info");
                // Page fields are filled only when Code is 1; on any other code, or on a parse
                // error, the texts keep their previous values.
                if(ret == 1)
                {
                    if(reader.getString("InfoObj") != "null")
                    {
                        // InfoObj is read as text and parsed again as its own object.
                        JSONObject item = new JSONObject(reader.getString("InfoObj"));
                        shopId = item.getString("ShopId");
                        productId = item.getString("ProductId");
                        proPushStyle = item.getInt("ProPushStyle");
                        title = item.getString("Title");
                        description = item.getString("Description");
                        // The share link is built from proId, not from any field of the reply.
                        shareUrl = "http://m.shop.example/"+proId;
                        picUrl = item.getString("PicUrl");

                        picUrls.add(item.getString("PicUrl"));

                        // OtherPic is one string of addresses separated by "|". With a|b|c|d|e the
                        // gallery gets the main picture plus a, b and c, four pictures in all,
                        // while the grid gets all five.
                        String[] otherPicList = item.getString("OtherPic").split("\\|");
                        for(int i = 0; i < otherPicList.length; i++){
                            if(i <= 2) {
                                picUrls.add(otherPicList[i]);
                            }
                            otherPicUrls.add(otherPicList[i]);
                        }

                        TextView tvTitle = (TextView)findViewById(R.id.tvPro_Dtl_Title);
                        tvTitle.setText(title);

                        price = item.getString("ActPrice");
                        TextView tvNowPrice = (TextView)findViewById(R.id.tvPro_Dtl_ActPrice);
                        tvNowPrice.setText(price);

                        TextView tvXc = (TextView)findViewById(R.id.tvPro_Dtl_xc);
                        TextView tvCount = (TextView)findViewById(R.id.tvPro_Dtl_Count);

                        String reward;
                        String countLeft;
                        // Claim kind: reward and remaining count come from the plain fields and
                        // the add-to-cart button is hidden. The purchase kind reads the Back
                        // fields and keeps the cart button.
                        if(proPushStyle == 0) {
                            //有佣金
                            bottomActionText.setText("领取薪酬");

                            reward = item.getString("Reward");
                            item.getString("Count");
                            countLeft = item.getString("CountLeft");

                            inCarLayout = (ConstraintLayout)findViewById(R.id.clProDtl_Bottom_InCar);
                            inCarLayout.setVisibility(View.GONE);

                            tvXc.setText("薪酬" + reward + "元/份");

                        }else {
                            bottomActionText.setText("立即购买");

                            reward = item.getString("RewardBack");
                            item.getString("CountBack");
                            countLeft = item.getString("CountLeftBack");

                            tvXc.setText("返现" + reward + "元/份");
                        }

                        tvCount.setText("剩余 " + countLeft + " 份");

                        // price is reused here: it first held the activity price, now the list
                        // price, which is shown struck through.
                        TextView tvPrice = (TextView)findViewById(R.id.tvPro_Dtl_Price);
                        price = item.getString("Price");
                        tvPrice.setText("￥" + price);

                        //设置删除线
                        tvPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                }

            } catch (Exception e) {
            }

            //更多商品图
            otherPicView = (RecyclerView) findViewById(R.id.rvPro_Dtl_Other_Pic);
            //配置GridLayoutManager
            //1：列数
            GridLayoutManager layoutManager = new GridLayoutManager(this, 1) {
                // Returning false stops the grid from scrolling on its own, so the page scrolls as
                // a whole inside the NestedScrollView.
                @Override
                public boolean canScrollVertically() {
                    // 禁止滑动
                    return false;
                }
            };
            //滚动方向
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);

            otherPicView.setLayoutManager(layoutManager);

            // The adapter receives the otherPicUrls list built in this call.
            otherPicAdapter = new ProductPicAdapter(ProductDtlActivity.this, otherPicUrls);
            otherPicView.setAdapter(otherPicAdapter);
            otherPicView.setFocusable(false);
        }
    }

    /**
     * Shows a loading prompt, then posts the cart request one second later. On Code 1 it raises
     * the cart count by one and sets cartReload; an Info that mentions the token opens login;
     * other replies and parse failures are shown as toasts. The bottom listener has already
     * checked that a token exists.
     */
    private void addToCart() {
        showLoading("处理中...");//提示框

        // The Handler is created on the main thread here, so the delayed request runs on that same
        // thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                final String actionName = "getdatauser?action=AddCart";

                //请求外网服务器
                String token = TextUtil.encodeUrl(app.getUserToken());
                String param = "&token=" + token
                        + "&pProId=" + proId;
                String result = app.postRequest(actionName, param);
                // The prompt is closed before parsing, so it disappears on every outcome,
                // including an unreadable reply.
                hideLoading();
                try {

                    JSONObject jsonObj = new JSONObject(result);
                    int ret = jsonObj.getInt("Code");
                    String Info = jsonObj.getString("Info");
                    if (ret == 1) {
                        app.setCartCount(app.getCartCount() + 1);

                        app.cartReload = true;
                        showToast(Info);
                    } else if (Info.contains("token")) {
                        //token过期

                        Intent intent = new Intent(ProductDtlActivity.this, LoginActivity.class);
                        startActivityForResult(intent, app.getLoginRequestCode());

                        return;
                    } else {
                        showToast(Info);
                    }

                } catch (Exception e) {
                    showToast("添加失败！");
                }
            }
        }, 1000);
    }

    /**
     * Same flow as addToCart, but for favorites: it checks the token itself because the menu
     * reaches it without the bottom listener's check, and on success it raises the favorite count
     * and sets favoriteChanged.
     */
    private void addFavorite() {
        try {
            if (TextUtils.isEmpty(app.getUserToken())) {
                //登录
                Intent intent = new Intent(ProductDtlActivity.this, LoginActivity.class);
                startActivityForResult(intent, app.getLoginRequestCode());

                return;
            }

            showLoading("收藏中..");
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    final String actionName = "getdatauser?action=AddFavorite";

                    //请求外网服务器
                    String token = TextUtil.encodeUrl(app.getUserToken());
                    String param = "&token=" + token
                            + "&pProId=" + proId;
                    String result = app.postRequest(actionName, param);

                    hideLoading();
                    try {

                        JSONObject jsonObj = new JSONObject(result);
                        int ret = jsonObj.getInt("Code");
                        String Info = jsonObj.getString("Info");
                        if (ret == 1) {
                            app.setFavoriteCount(app.getFavoriteCount() + 1);

                            app.favoriteChanged = true;
                            showToast(Info);
                        } else if (Info.contains("token")) {
                            //token过期

                            Intent intent = new Intent(ProductDtlActivity.this, LoginActivity.class);
                            startActivityForResult(intent, app.getLoginRequestCode());

                            return;
                        } else {
                            showToast(Info);
                        }

                    } catch (Exception e) {
                        showToast("收藏失败！");
                    }
                }
            }, 1000);
        }catch(Exception e){
        }
    }

    private void initDefaults()
    {


    }

    /**
     * Collects the four dots, attaches the adapter and page listener, then creates one image view
     * per picture. It must run after loadProductData, because the adapter takes the picUrls list
     * when it is created.
     */
    private void initViewPager()
    {
        try {
            pageImages = new ArrayList<FullImageView>();
            dotViews = new ArrayList<View>();
            selectedDots = new ArrayList<View>();
            firstDot = (View) findViewById(R.id.v_dot0);
            secondDot = (View) findViewById(R.id.v_dot1);
            thirdDot = (View) findViewById(R.id.v_dot2);
            fourthDot = (View) findViewById(R.id.v_dot3);

            dotViews.add(firstDot);
            dotViews.add(secondDot);
            dotViews.add(thirdDot);
            dotViews.add(fourthDot);

            viewPager = (ViewPager) findViewById(R.id.vp);
            viewPager.setAdapter(new ImagePagerAdapter());
            viewPager.setOnPageChangeListener(new DotPageListener());

            loadPageImages();
        }catch(Exception e){

        }
    }

    /**
     * For each picture it creates a view that Glide fills, with the loading image shown on error
     * and DiskCacheStrategy.ALL for caching. It then shows the dot with the same index and records
     * it; picUrls holds at most four entries, which matches the four dots.
     */
    private void loadPageImages() {
        try{
            for (int i = 0; i < picUrls.size(); i++) {
                FullImageView pageImage = new FullImageView(this);
                Glide.with(this).load(picUrls.get(i))
                        .error(R.drawable.pic_loading)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(pageImage);

                pageImage.setScaleType(ImageView.ScaleType.FIT_XY);
                pageImage.setAdjustViewBounds(true);
                pageImages.add(pageImage);
                // 每一个pageImage对应的dot添加到selectedDots数组里
                dotViews.get(i).setVisibility(View.VISIBLE);
                selectedDots.add(dotViews.get(i));
            }
        }catch(Exception e){
        }
    }

    /**
     * 描述：[ImagePagerAdapter类用于为ViewPager页面提供数据]
     */
    private class ImagePagerAdapter extends PagerAdapter {
        /**
         * The list loaded when the pager was built, which loadPageImages turns into pageImages; a
         * reload from onRestart replaces the picUrls field but not this list.
         */
        private final List<String> urls = picUrls;

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // Each page's key object is its image view, so a view matches only itself.
            return v == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page count comes from urls, so pageImages must hold at least as many views as
            // urls has entries.
            ImageView imageView = pageImages.get(position);
            container.addView(imageView);

            return imageView;
        }

        /**
         * Removes the page view when the pager drops it; the view stays in pageImages, and
         * instantiateItem adds the same view back later.
         */
        @Override
        public void destroyItem(View v, int position, Object obj) {
            ((ViewPager) v).removeView((View) obj);
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores whatever it is given.
            return null;
        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
        }
    }

    /**
     * 描述：[DotPageListener类用于实现ViewPager页面滑动时底部点变化]
     */
    private class DotPageListener implements ViewPager.OnPageChangeListener {
        // 标记上一个页面的位置
        int last = 0;

        /**
         * Clears the previous dot and marks the new one. last starts at 0, so the first selection
         * resets the first dot.
         */
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            // 设置底部滚动点选中的效果
            dotViews.get(last).setBackgroundResource(
                    R.drawable.dot_normal);
            dotViews.get(position).setBackgroundResource(
                    R.drawable.dot_focused);
            last = position;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

    }

    protected void onBackClick(View v)
    {
        finish();
    }

    /**
     * Opens the cart screen and closes this page, so Back from the cart does not return here.
     */
    protected void onCartClick(View v)
    {
        openActivity(ShopCarActivity.class);
        finish();
    }
    /**
     * Builds a new popup with share and favorite items on every tap and shows it below the tapped
     * icon, aligned right.
     */
    protected void showMenu(View v)
    {
        LayoutInflater mLayoutInflater = (LayoutInflater)getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        final View popupView = mLayoutInflater.inflate(R.layout.pop_pro_dtl, null);

        TextView tvShare = (TextView)popupView.findViewById(R.id.tvPop_Share);
        tvShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*商品页点击分享*/
                popupWindow.dismiss();
                Intent intent = new Intent(ProductDtlActivity.this, ShareSelectActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("desc", description);
                intent.putExtra("url", shareUrl);
                intent.putExtra("urlImg", picUrl);
                // The choice screen returns under getShareSelectRequestCode; onActivityResult then
                // reads skind and kind from it and starts the chosen share.
                startActivityForResult(intent, app.getShareSelectRequestCode());
            }
        });

        TextView tvFav = (TextView)popupView.findViewById(R.id.tvPop_Fav);
        tvFav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*商品页点击收藏*/
                popupWindow.dismiss();
                addFavorite();
            }
        });

        popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //设置响应返回键
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getApplicationContext().getResources(), Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888)));
        // With a background drawable set, focusable and outside touch let both Back and taps
        // outside the popup close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.showAsDropDown(v, 0, 0, Gravity.RIGHT);
    }

    /**
     * The launching intent must carry a proID extra. The views are wired first, the product is
     * loaded next, and the gallery is built last, from the loaded pictures.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_dtl);
        proId=getIntent().getExtras().getString("proID");
        initViews();

        initDefaults();

        imageLoader = ImageLoader.getInstance();

        // Universal Image Loader options: the loading image is shown while waiting, for an empty
        // address and on failure, with memory and disk caching, RGB_565 bitmaps and exact scaling.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic_loading)
                .showImageForEmptyUri(R.drawable.pic_loading)
                .showImageOnFail(R.drawable.pic_loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        // loadProductData must come before initViewPager, which builds the gallery from picUrls.
        loadProductData();
        initViewPager();
    }

    /**
     * Each return from the stopped state fetches the product again and refreshes the texts and the
     * grid; the gallery pages are not rebuilt.
     */
    @Override
    protected void onRestart() {
        try {
            proId = getIntent().getExtras().getString("proID");
            loadProductData();
        }catch(Exception e){

        }
        super.onRestart();
    }

    /**
     * Turns each QQ share outcome (error, success or cancel) into a toast.
     */
    private class QqShareListener implements IUiListener
    {
        public void onError(UiError arg0) {
            showToast("QQ分享出错了");
        }

        public void onComplete(Object arg0) {
            showToast("QQ分享成功");
        }

        public void onCancel() {
            showToast("已取消QQ分享");
        }
    }

    /**
     * Builds the QQ share bundle from the page fields. toZone 0 leaves toQzone false; any other
     * value sets it and adds cflag 1 to the bundle.
     */
    protected void shareToQq(int toZone)
    {
        try {
            if(app.tencentApi.isSessionValid() && app.tencentApi.getOpenId() == null)
            {
                showToast("您还未安装QQ！");
            }


            boolean toQzone = true;
            if (toZone == 0) {
                toQzone = false;
            }

            final Bundle bundle = new Bundle();
            bundle.putInt("req_type", 1);
            bundle.putString("title", title);
            bundle.putString("summary", description);
            bundle.putString("targetUrl", shareUrl);
            bundle.putString("imageUrl", picUrl);
            bundle.putString("appName", getAppName());
            if (toQzone) {
                bundle.putInt("cflag", 1);
            }
            // The share outcome comes back through onActivityResult, where shareKind 1 passes it
            // to Tencent.onActivityResultData with this same listener.
            app.tencentApi.shareToQQ(this, bundle, qqShareListener);
        }catch(Exception e){
            showToast("启动QQ分享出错！");
        }
    }

    /**
     * Sends a web-page message with a 200 by 200 thumbnail of the main picture. toZone 0 posts it
     * to a chat, any other value to the timeline. The outcome arrives later through app.wxResult,
     * which onResume reads.
     */
    protected void shareToWeixin(int toZone)
    {
        try {
            if(!app.wxApi.isWXAppInstalled())
            {
                showToast("您未安装微信！");
                return;
            }

            boolean toTimeline = false;
            if (toZone != 0) {
                toTimeline = true;
            }

            // The picture is loaded from its address on the calling thread; if this yields null,
            // createScaledBitmap throws and the catch shows the error toast.
            Bitmap thumb = TextUtil.loadBitmap(picUrl);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 200, 200, true);

            //初始化一个WXWebpageObject对象
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareUrl;
            //用WXWebpageObject对象初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.setThumbImage(thumbBmp);
            msg.description = description;
            //构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the request's transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            //调用api接口发送数据到微信
            app.wxApi.sendReq(req);
        }catch(Exception e){
            showToast("启动微信分享出错！");
        }
    }

    //分享到微博客户端
    protected void shareToWeibo()
    {
        // Passes the share fields to WbShareActivity; its reply comes back under
        // getWeiboShareRequestCode and is read in onActivityResult when shareKind is 3.
        try {
            Intent intent = new Intent(this, WbShareActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("desc", description);
            intent.putExtra("url", shareUrl);
            intent.putExtra("urlImg", picUrl);
            startActivityForResult(intent, app.getWeiboShareRequestCode());
        }catch(Exception e){
            showToast("启动微博分享出错！");
        }
    }

    /**
     * Results are matched in this order: the confirm dialog, the order success dialog, the share
     * choice, and then, for any other request code, the share kind stored on app.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == app.getDialogRequestCode()) {
                //更多，确认购买
                if (resultCode == 1) {
                    // The order is sent one second later on the main thread, and
                    // submitOrder(false) closes this prompt once the reply arrives.
                    showLoading("下单中...");//提示框

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            //请求外网服务器
                            submitOrder(false);
                        }
                    }, 1000);
                }
            } else if (requestCode == orderRequestCode) {
                //订单生成成功后，查看订单
                if (resultCode == 1) {
                    //查看订单，跳转
                    // The product style is passed on as text, so 0 becomes "0", before the order
                    // list opens.
                    app.orderKind = String.valueOf(proPushStyle);

                    app.orderReload = true;
                    openActivity(OrderActivity.class);
                    // Closing the detail page means Back from the order list skips it.
                    finish();
                }

            } else if (requestCode == app.getShareSelectRequestCode()) {
                //分享选择页面返回结果，进入分享页面
                if (resultCode == 1) {
                    //分享
                    String skind = data.getStringExtra("skind");
                    String kind = data.getStringExtra("kind");
                    // A missing or non-numeric kind throws here and ends in the generic error
                    // toast at the bottom.
                    // The chosen kind is kept on myPublic so that later results and onResume know
                    // which share is in progress.
                    app.shareKind = Integer.valueOf(skind);
                    int toZone = Integer.valueOf(kind);

                    // 1：QQ，2：微信，其他：微博
                    if (app.shareKind == 1) {
                        shareToQq(toZone);
                    } else if (app.shareKind == 2) {
                        shareToWeixin(toZone);
                    } else {
                        // Any skind other than 1 or 2 goes to Weibo, but the Weibo result branch
                        // below only acts when shareKind is 3.
                        shareToWeibo();
                    }
                }
            } else if (app.shareKind == 1) {
                //分享返回结果......
                Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
            } else if (app.shareKind == 3 && requestCode == app.getWeiboShareRequestCode()) {
                // The Weibo screen returns 1 with a msg extra, which is shown as it is.
                if (resultCode == 1) {
                    String msg = data.getStringExtra("msg");
                    showToast(msg);
                }
            }
        }catch(Exception e){
            // An exception from any branch above, such as a missing extra, ends in this one toast.
            showToast("返回操作出错了");
        }
    }

    protected void onResume()
    {
        // Applies only after a WeChat share. wxResult is reset so the same toast is not shown
        // again on the next resume.
        if(app.shareKind == 2)
        {
            // Only 2 and 4 produce a toast; any other value shows nothing and is still reset
            // below.
            if(app.wxResult == 2)
            {
                showToast("微信分享成功");
            }
            else if(app.wxResult == 4)
            {
                showToast("已取消微信分享");
            }

            app.wxResult = -1;//重置
        }
        super.onResume();
    }
}
