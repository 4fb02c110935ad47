/*
 * Builds the account page: a cart badge, the user's profile figures and favorite count, shortcuts
 * to many other screens, and a switch between a seller view and a referrer view. The profile and
 * favorite count come from two server requests, each run on its own background thread, and each
 * posts its raw response to a Handler that parses it on the main thread. A failed profile load is
 * retried a limited number of times and then the page returns to the home tab. Navigation mostly
 * passes options through shared fields on app that the target screens read, and the chosen mode is
 * kept in app.userType for the bottom order tab.
 */
package com.talvovio.tmk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talvovio.tmk.MyPublic;
import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.Logger;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.FullImageView;
import com.talvovio.tmk.ui.car.ShopCarActivity;
import com.talvovio.tmk.ui.flux.FluxListActivity;
import com.talvovio.tmk.ui.order.OrderActivity;
import com.talvovio.tmk.ui.seller.BusinessSettledActivity;
import com.talvovio.tmk.ui.seller.IssueProductActivity;
import com.talvovio.tmk.ui.seller.SellerOrderActivity;
import com.talvovio.tmk.ui.seller.SellerProductActivity;
import com.talvovio.tmk.ui.uc.AccountRecordActivity;
import com.talvovio.tmk.ui.uc.BalanceActivity;
import com.talvovio.tmk.ui.uc.FavoriteActivity;
import com.talvovio.tmk.ui.uc.IntegralActivity;
import com.talvovio.tmk.ui.uc.IntegralRecordActivity;
import com.talvovio.tmk.ui.uc.InviteActivity;
import com.talvovio.tmk.ui.uc.SettingsActivity;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * When the login screen launched by gotoLogin returns, reload if it reported result 1 or the
 * myPageReload flag is still set. The flag is cleared first so onResume does not start a second load.
 */
public class MyActivity extends BaseActivity {
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == app.getLoginRequestCode()) {
      if (resultCode == 1 || app.myPageReload) {
        app.myPageReload = false;
        loadUserData();
      }
    }
  }

  /**
   * Filled from the GetFavoriteCount response when its Code is 1.
   */
  private TextView favCountView;
  /**
   * Bound in bindViews and clicked from handleUserInfo to leave the page after repeated load
   * failures, so binding must succeed before any response arrives.
   */
  private ConstraintLayout homeNavLayout;
  private TextView cartBadge;
  /**
   * Shown only in seller mode, by bindViews and the level row handler.
   */
  private ConstraintLayout fluxLayout;
  private FullImageView userPicView;
  /**
   * Declared final with constant initializers so they are constant expressions and can be used as
   * switch case labels in the handler.
   */
  private final int msgUserInfo = 1;
  private final int msgFavCount = 2;
  /**
   * Counts profile reload attempts after failures; handleUserInfo adds to it and compares it with
   * 2.
   */
  private int retryCount = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my);
    // Binds listeners and sets the starting seller or referrer mode before any data is loaded.
    bindViews();
    cartBadge = findViewById(R.id.tvCat_Hint);
    // The badge uses the count already held by app; INVISIBLE keeps the badge's layout space when
    // the cart is empty.
    if (app.getCartCount() > 0) {
      cartBadge.setText(Integer.toString(app.getCartCount()));
      cartBadge.setVisibility(View.VISIBLE);
    } else {
      cartBadge.setVisibility(View.INVISIBLE);
    }
    // Created with the no-argument constructor on the main thread, so handleMessage runs on the UI
    // thread and may touch views. It must be assigned before loadUserData starts the request
    // threads, which post to it.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case msgUserInfo:
            // A null response or any error in handleUserInfo outside its own catch is dropped
            // silently here.
            try {
              String result = msg.obj.toString();
              handleUserInfo(result);
            } catch (Exception e) {
            }
            break;
          // This carries the GetFavoriteCount response. The two requests run in parallel, so this
          // may arrive before or after the user info.
          case msgFavCount:
            // Info holds the count as text, so it is shown as-is and also parsed. If Info is not
            // an integer, the text is already shown, parseInt throws, and the stored count keeps
            // its old value.
            String result = msg.obj.toString();
            try {
              JSONObject jsonObject = new JSONObject(result);
              int code = jsonObject.getInt("Code");
              String info = jsonObject.getString("Info");
              if (code == 1) {
                favCountView.setText(info);
                app.setFavoriteCount(Integer.parseInt(info));
              }
            } catch (Exception e) {
            }

            break;
          default:
        }
        // Passes the message on to the base Handler after the switch, for every message code.
        super.handleMessage(msg);
      }
    };
    // Starts the first load; later loads come from onResume, onActivityResult or the retry path.
    loadUserData();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent calls see the newest launch.
    setIntent(intent);
  }

  @Override
  protected void onResume() {
    // An empty token sends the user to login unless debugEnabled is set. Data is reloaded only
    // when a token exists and myPageReload asks for it.
    if (TextUtils.isEmpty(app.getUserToken()) && !MyPublic.debugEnabled) {
      gotoLogin();
    } else {
      if (!TextUtils.isEmpty(app.getUserToken())) {
        if (app.myPageReload) {
          // loadUserData clears myPageReload, so later resumes do not reload again until something
          // sets the flag.
          loadUserData();
        }
      }
    }
    super.onResume();
  }

  /**
   * 处理用户信息
   *
   * @param data 服务器返回的数据
   */
  private void handleUserInfo(String data) {
    try {
      // Checked on the raw text before parsing: any response containing "token" anywhere sends the
      // user to login, and no retry happens.
      if (data.contains("token")) {
        gotoLogin();
      } else {
        JSONObject jsonObject = new JSONObject(data);
        int code = jsonObject.getInt("Code");
        // Code 1 marks success; any other value takes the retry path.
        if (code == 1) {
          // InfoObj is read as a string and parsed again. Every field below is required: a missing
          // key throws, fields assigned before it keep their new values, and the catch below
          // retries as a failed Code does.
          JSONObject userJson = new JSONObject(jsonObject.getString("InfoObj"));
          app.user.userId = userJson.getString("UserId");
          app.user.userName = userJson.getString("UserName");
          app.user.userPicUrl = userJson.getString("UserPicUrl");
          app.user.userNick = userJson.getString("UserNick");
          app.user.userSex = userJson.getString("UserSex");
          app.user.userBorn = userJson.getString("UserBorn");
          app.user.userQq = userJson.getString("UserQQ");
          app.user.isLockEmail = userJson.getInt("IsLockEmail");
          app.user.userEmail = userJson.getString("UserEmail");
          app.user.isLockPhone = userJson.getInt("IsLockPhone");
          app.user.userPhone = userJson.getString("UserPhone");
          app.user.isLockZfb = userJson.getInt("IsLockZfb");
          app.user.reMoneyZfb = userJson.getString("ReMoneyZfb");
          app.user.isLockBank = userJson.getInt("IsLockBank");
          app.user.reMoneyBank = userJson.getString("ReMoneyBank");
          app.user.lastLoginTime = userJson.getString("LastLoginTime");
          app.user.lastLoginAddress = userJson.getString("LastLoginAddress");
          app.user.loginTime = userJson.getString("LoginTime");
          app.user.loginAddress = userJson.getString("LoginAddress");
          app.user.userSave = userJson.getDouble("UserSave");
          app.user.userInterval = userJson.getDouble("UserInterval");
          app.user.isLockPass = userJson.getInt("IsLockPass");
          app.user.isLockQuestion = userJson.getInt("IsLockQuestion");
          app.user.question = userJson.getString("Question");
          app.user.isPushReferrer = userJson.getInt("IsPushReferrer");
          app.user.userCredit = userJson.getDouble("UserCredit");
          app.user.userCreditUsed = userJson.getDouble("UserCreditUsed");
          app.user.userGrade = userJson.getInt("UserGrade");
          app.user.userGradeTime = userJson.getString("UserGradeTime");
          app.user.serEndTime = userJson.getString("SerEndTime");
          app.user.yhCostCent = userJson.getInt("YhCostCent");
          app.user.yhLineCount = userJson.getInt("YhLineCount");
          app.user.yhMaxView = userJson.getInt("YhMaxView");
          app.user.deviceSound = userJson.getInt("DeviceSound");
          showUserInfo();
        } else if (retryCount <= 2) {
          retryCount += 1;
          loadUserData();
        } else {
          // Clicking the home tab runs BottomNavListener, which opens the home screen, then this
          // page closes.
          homeNavLayout.performClick();
          finish();
        }
      }
    } catch (Exception ex) {
      // Parse errors count against the same retry limit as a failed Code above.
      if (retryCount <= 2) {
        retryCount += 1;
        loadUserData();
      } else {
        homeNavLayout.performClick();
        finish();
      }
      // Logged after the retry decision, so the error is recorded even when the page has already
      // asked to finish.
      Logger.error(tag, ex.toString());
    }
  }

  /**
   * 显示用户信息
   */
  private void showUserInfo() {
    try {
      //显示用户图像
      String imgUrl = app.user.userPicUrl;
      // An empty URL skips loading, leaving whatever image the view already shows.
      if (!TextUtils.isEmpty(imgUrl)) {
        // Glide loads asynchronously into the avatar view, showing pic_loading if loading fails
        // and caching on disk with the ALL strategy.
        Glide.with(MyActivity.this)
                .load(imgUrl)
                .asBitmap()
                .error(R.drawable.pic_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(userPicView);
      }
      TextView userNickView = findViewById(R.id.tvUserNick);
      TextView accountView = findViewById(R.id.tvAccount);
      // This local TextView is a different view from the vipLevelRow field, which is the
      // clickable level row.
      TextView vipLevelView = findViewById(R.id.tvMy_Vip_Lev);
      TextView balanceView = findViewById(R.id.tvMy_Left);
      TextView scoreView = findViewById(R.id.tvMy_JiFen);
      TextView creditView = findViewById(R.id.tvMy_XinYong);
      userNickView.setText(app.user.userNick);
      accountView.setText(app.user.userName);
      // Negative grades, such as -1 for a user who has not settled as a seller, are shown as 0.
      vipLevelView.setText(Integer.toString(app.user.userGrade < 0 ? 0 : app.user.userGrade));
      // Always two decimals: 12.5 shows as "12.50" and 3 as "3.00".
      DecimalFormat decimalFormat = new DecimalFormat("0.00");
      balanceView.setText(decimalFormat.format(app.user.userSave));
      scoreView.setText(decimalFormat.format(app.user.userInterval));
      // Shows the unused credit: for example 500 credit with 120.5 used shows "379.50".
      creditView.setText(decimalFormat.format(app.user.userCredit - app.user.userCreditUsed));
    } catch (Exception e) {
      // Any failure while filling the views, such as a missing view, is shown to the user as a
      // toast with the exception text.
      showToast(e.toString());
    }
  }

  private void loadUserData() {
    try {
      // Repeats the onResume test because this method is also called from onCreate,
      // onActivityResult and the retry path.
      if (TextUtils.isEmpty(app.getUserToken()) && !MyPublic.debugEnabled) {
        gotoLogin();
      } else {
        boolean isConnected = isNetworkAvailable(MyActivity.this);
        // Without a network the page closes after the toast, and nothing is requested.
        if (!isConnected) {
          showToast("网络连接失败，请检查网络！");
          finish();
        } else {
          // The token is URL-encoded and sent as a form parameter; the same value is built again
          // for the second request.
          final String params = "&token=" + TextUtil.encodeUrl(app.getUserToken());
          // Network calls run off the main thread; the result is handed back only through the
          // handler.
          new Thread(new Runnable() {
            @Override
            public void run() {
              String url = "getdatauser?action=GetUserInfo";
              String result = app.postRequest(url, params);
              Message msg = new Message();
              msg.what = msgUserInfo;
              msg.obj = result;
              // Delivers the raw response string, which the handler parses on the main thread.
              handler.sendMessage(msg);
            }
          }).start();

          final String params2 = "&token=" + TextUtil.encodeUrl(app.getUserToken());
          new Thread(new Runnable() {
            @Override
            public void run() {
              String url = "getdatauser?action=GetFavoriteCount";
              String result = app.postRequest(url, params2);
              Message msg = new Message();
              msg.what = msgFavCount;
              msg.obj = result;
              handler.sendMessage(msg);
            }
          }).start();
          // Cleared as soon as the requests start, before either response arrives, so a resume
          // meanwhile does not start a second load.
          app.myPageReload = false;
        }
      }
    } catch (Exception e) {
      // Errors while starting the requests are only logged; no retry or message follows.
      Logger.error(tag, e.toString());
    }
  }

  /**
   * 控件事件
   */
  class MenuClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      // Routes each bound view id to its screen; ids without a case do nothing.
      switch (view.getId()) {
        case R.id.imgMy_Top_Msg: app.startActivityWithExtras(com.talvovio.tmk.ui.uc.MessageActivity.class, null); break;
        // The avatar and the settings icon share one case and both open settings.
        case R.id.imgUserPic:
        case R.id.imgMy_Setup:
          //个人设置
          app.startActivityWithExtras(SettingsActivity.class, null);
          break;
        case R.id.clMy_Vip_Level:
          // The label text is the only record of the current mode. Changing its wording breaks
          // this check. userType is 1 in seller mode and 0 in referrer mode, and the bottom order
          // tab reads it.
          if (vipGoView.getText().toString().contains("商家中心")) {
            //判断商家
            if (app.user.userGrade == -1) {
              // A grade of -1 blocks seller mode; the view stays as it is and only a toast is
              // shown.
              showToast("亲，您还未入驻哦，请去商家入驻！");
            } else {
              //商家中心
              productMgrLayout.setVisibility(View.VISIBLE);
              sellerOrderLayout.setVisibility(View.VISIBLE);
              myOrderLayout.setVisibility(View.GONE);
              // The label now offers the other mode, which the next click's text check relies on.
              vipGoView.setText("推客中心 >>");
              app.userType = 1;
              fluxLayout.setVisibility(View.VISIBLE);
            }
          } else {
            //推客中心
            productMgrLayout.setVisibility(View.GONE);
            sellerOrderLayout.setVisibility(View.GONE);
            myOrderLayout.setVisibility(View.VISIBLE);
            vipGoView.setText("商家中心 >>");
            app.userType = 0;
            fluxLayout.setVisibility(View.GONE);
          }
          break;
        case R.id.clMy_Left_Bg:
          //余额
          app.startActivityWithExtras(BalanceActivity.class, null);
          break;
        case R.id.clMy_Jf_Bg:
          //积分
          app.startActivityWithExtras(IntegralActivity.class, null);
          break;
        case R.id.clMy_Fav_Bg:
          //收藏
          app.startActivityWithExtras(FavoriteActivity.class, null);
          break;
        case R.id.clMy_Issue_Pro:
          //商家发布商品
          Intent intIssueProduct = new Intent(MyActivity.this, IssueProductActivity.class);
          // Opened directly; no shared state is set for this screen.
          startActivity(intIssueProduct);
          break;
        case R.id.clMy_ProMgr_Tk:
          //审核中商品
          Intent intSdProduct = new Intent(MyActivity.this, SellerProductActivity.class);
          // The target screen reads sellerProductType and sellerProductReload from the shared state rather than from the
          // intent, so they must be set before startActivity. The values used are "0" under
          // review, "1" published and "2" rejected.
          app.sellerProductType = "0";
          app.sellerProductReload = true;
          startActivity(intSdProduct);
          break;
        case R.id.clMy_ProMgr_Mk:
          //已发布商品
          Intent intSaProduct = new Intent(MyActivity.this, SellerProductActivity.class);
          app.sellerProductType = "1";
          app.sellerProductReload = true;
          startActivity(intSaProduct);
          break;
        case R.id.clMy_ProMgr_Mf:
          //未通过商品
          Intent intSrProduct = new Intent(MyActivity.this, SellerProductActivity.class);
          app.sellerProductType = "2";
          app.sellerProductReload = true;
          startActivity(intSrProduct);
          break;
        case R.id.clSeller_Order_Tk:
          //未付款订单
          Intent intSursOrder = new Intent(MyActivity.this, SellerOrderActivity.class);
          // Same pattern with sellerOrderKind and sellerOrderReload for the seller order list, using "0" unpaid, "1"
          // awaiting confirmation and "2" packed.
          app.sellerOrderKind = "0";
          app.sellerOrderReload = true;
          startActivity(intSursOrder);
          break;
        case R.id.clSeller_Order_Mk:
          //待确认订单
          Intent intSadptOrder = new Intent(MyActivity.this, SellerOrderActivity.class);
          app.sellerOrderKind = "1";
          app.sellerOrderReload = true;
          startActivity(intSadptOrder);
          break;
        case R.id.clSeller_Order_Mf:
          //已配货订单
          Intent intSrabtOrder = new Intent(MyActivity.this, SellerOrderActivity.class);
          app.sellerOrderKind = "2";
          app.sellerOrderReload = true;
          startActivity(intSrabtOrder);
          break;
        case R.id.tvMy_Order_More:
          //点击查看更多
          Intent in = new Intent(MyActivity.this, OrderActivity.class);
          // Same pattern with orderKind and orderReload for the buyer order list. "More" opens the unpaid
          // tab, "0".
          app.orderKind = "0";
          app.orderReload = true;
          startActivity(in);
          break;
        case R.id.clMy_Order_Tk:
          //未付款订单
          Intent intsursOrder = new Intent(MyActivity.this, OrderActivity.class);
          // Sets the same kind and reload flag as the "more" link, so both open the same tab.
          app.orderKind = "0";
          app.orderReload = true;
          startActivity(intsursOrder);
          break;
        case R.id.clMy_Order_Mk:
          //待确认订单
          Intent intsadptOrder = new Intent(MyActivity.this, OrderActivity.class);
          app.orderKind = "1";
          app.orderReload = true;
          startActivity(intsadptOrder);
          break;
        case R.id.clMy_Order_Mf:
          //已配货订单
          Intent intsrabtOrder = new Intent(MyActivity.this, OrderActivity.class);
          app.orderKind = "2";
          app.orderReload = true;
          startActivity(intsrabtOrder);
          break;
        case R.id.clMy_ItemList_Zm:
          //账目清单
          app.startActivityWithExtras(AccountRecordActivity.class, null);
          break;
        case R.id.clMy_ItemList_Jf:
          //积分记录
          app.startActivityWithExtras(IntegralRecordActivity.class, null);
          break;
        case R.id.clMy_ItemList_Settled:
          //商家入驻
          app.startActivityWithExtras(BusinessSettledActivity.class, null);
          break;
        case R.id.clMy_ItemList_Flux:
          // Reachable only while fluxLayout is visible, that is in seller mode.
          app.startActivityWithExtras(FluxListActivity.class, null);
          break;
        case R.id.clMy_ItemList_Yq:
          //邀请好友
          app.startActivityWithExtras(InviteActivity.class, null);
          break;
      }
    }
  }

  //去登录
  private void gotoLogin() {
    //进入调试模式
    MyPublic.debugEnabled = true;
    // debugEnabled becomes true, so later empty-token checks in onResume and loadUserData no
    // longer send the user back to login. myPageReload asks for a reload when the login screen
    // returns.
    app.myPageReload = true;
    Intent intent = new Intent(MyActivity.this, LoginActivity.class);
    // The result arrives in onActivityResult under the same request code.
    startActivityForResult(intent, app.getLoginRequestCode());
  }

  /**
   * Handles the four bottom tabs; homeNavLayout's listener is also triggered by code when profile
   * loading gives up.
   */
  class BottomNavListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.clBottom_Nav_Home:
          // openActivity is called for every tab, including the order tab below.
          openActivity(MainActivity.class);
          break;
        case R.id.clBottom_Nav_Fl:
          openActivity(CategoryActivity.class);
          break;
        case R.id.clBottom_Nav_Dd:
          // Follows the mode chosen on the level row or in bindViews: userType 1 opens seller
          // orders, anything else opens buyer orders.
          if (app.userType == 1) {
            openActivity(SellerOrderActivity.class);
          } else {
            openActivity(OrderActivity.class);
          }
          break;
        case R.id.clBottom_Nav_Car:
          openActivity(ShopCarActivity.class);
          break;
      }
    }
  }

  /**
   * Finds the page's views, attaches listeners and chooses the starting mode from
   * app.user.userGrade as it stood before this page loads new data; showUserInfo does not re-run
   * this choice.
   */
  private void bindViews() {
    // A missing view throws, and the empty catch skips all binding after it without notice.
    try {
      favCountView = findViewById(R.id.tvMy_Fav);
    /*
    设置
     */
      ImageView imgMySetup = findViewById(R.id.imgMy_Setup);
      // Each view gets its own listener instance; they hold no state, so they behave the same.
      imgMySetup.setOnClickListener(new MenuClickListener());
    /*
    消息
     */
      ImageView imgMsg = findViewById(R.id.imgMy_Top_Msg);
      imgMsg.setOnClickListener(new MenuClickListener());
    /*
    用户图址
     */
      userPicView = findViewById(R.id.imgUserPic);
      userPicView.setOnClickListener(new MenuClickListener());
    /*
    个人等级
     */
      vipLevelRow = findViewById(R.id.clMy_Vip_Level);
      // Its text is read by the level row handler to tell which mode is active.
      vipGoView = findViewById(R.id.tvPer_Vip_Go);
      vipLevelRow.setOnClickListener(new MenuClickListener());

      ConstraintLayout myLeftLayout = findViewById(R.id.clMy_Left_Bg);
      myLeftLayout.setOnClickListener(new MenuClickListener());
      ConstraintLayout myJfLayout = findViewById(R.id.clMy_Jf_Bg);
      myJfLayout.setOnClickListener(new MenuClickListener());
      ConstraintLayout myXyLayout = findViewById(R.id.clMy_XinYong_Bg);
      myXyLayout.setOnClickListener(new MenuClickListener());
      ConstraintLayout favLayout = findViewById(R.id.clMy_Fav_Bg);
      favLayout.setOnClickListener(new MenuClickListener());

      // Kept as fields because the level row handler toggles their visibility.
      productMgrLayout = findViewById(R.id.clMy_Pro_Mgr);
      sellerOrderLayout = findViewById(R.id.clSeller_Order);
      myOrderLayout = findViewById(R.id.clMy_Order);

    /*
    商家发布
     */
      ConstraintLayout issueProLayout = findViewById(R.id.clMy_Issue_Pro);
      issueProLayout.setOnClickListener(new MenuClickListener());
    /*
    商品管理
     */
      //审核中
      ConstraintLayout proMgrTkLayout = findViewById(R.id.clMy_ProMgr_Tk);
      proMgrTkLayout.setOnClickListener(new MenuClickListener());
      //已发布
      ConstraintLayout proMgrMkLayout = findViewById(R.id.clMy_ProMgr_Mk);
      proMgrMkLayout.setOnClickListener(new MenuClickListener());
      //未通过
      ConstraintLayout proMgrMfLayout = findViewById(R.id.clMy_ProMgr_Mf);
      proMgrMfLayout.setOnClickListener(new MenuClickListener());
    /*
    商家订单
     */
      //未付款
      ConstraintLayout sellerTkLayout = findViewById(R.id.clSeller_Order_Tk);
      sellerTkLayout.setOnClickListener(new MenuClickListener());
      //待确认
      ConstraintLayout sellerMkLayout = findViewById(R.id.clSeller_Order_Mk);
      sellerMkLayout.setOnClickListener(new MenuClickListener());
      //已配货
      ConstraintLayout sellerMfLayout = findViewById(R.id.clSeller_Order_Mf);
      sellerMfLayout.setOnClickListener(new MenuClickListener());
    /*
    我的订单
     */
      //查看更多
      TextView moreOrderView = findViewById(R.id.tvMy_Order_More);
      moreOrderView.setOnClickListener(new MenuClickListener());
      //未付款
      ConstraintLayout myTkLayout = findViewById(R.id.clMy_Order_Tk);
      myTkLayout.setOnClickListener(new MenuClickListener());
      //待确认
      ConstraintLayout myMkLayout = findViewById(R.id.clMy_Order_Mk);
      myMkLayout.setOnClickListener(new MenuClickListener());
      //已配货
      ConstraintLayout myMfLayout = findViewById(R.id.clMy_Order_Mf);
      myMfLayout.setOnClickListener(new MenuClickListener());
    /*
    个性中心
     */
      //账目清单
      ConstraintLayout listZmLayout = findViewById(R.id.clMy_ItemList_Zm);
      listZmLayout.setOnClickListener(new MenuClickListener());
      //积分记录
      ConstraintLayout listJfLayout = findViewById(R.id.clMy_ItemList_Jf);
      listJfLayout.setOnClickListener(new MenuClickListener());
      //商家入驻
      ConstraintLayout listShopLayout = findViewById(R.id.clMy_ItemList_Settled);
      listShopLayout.setOnClickListener(new MenuClickListener());
      fluxLayout = findViewById(R.id.clMy_ItemList_Flux);
      fluxLayout.setOnClickListener(new MenuClickListener());
      //邀请好友
      ConstraintLayout listYqLayout = findViewById(R.id.clMy_ItemList_Yq);
      listYqLayout.setOnClickListener(new MenuClickListener());
    /*
    底部导航栏
     */
      homeNavLayout = findViewById(R.id.clBottom_Nav_Home);
      // Also kept as a field for the retry give-up path in handleUserInfo.
      homeNavLayout.setOnClickListener(new BottomNavListener());
      ConstraintLayout flNavLayout = findViewById(R.id.clBottom_Nav_Fl);
      flNavLayout.setOnClickListener(new BottomNavListener());
      ConstraintLayout ddNavLayout = findViewById(R.id.clBottom_Nav_Dd);
      ddNavLayout.setOnClickListener(new BottomNavListener());
      ConstraintLayout carNavLayout = findViewById(R.id.clBottom_Nav_Car);
      carNavLayout.setOnClickListener(new BottomNavListener());
      // Any grade other than -1 starts in seller mode and sets userType 1; -1 starts in referrer
      // mode.
      if (app.user.userGrade != -1) {
        vipGoView.setText("推客中心 >>");
        productMgrLayout.setVisibility(View.VISIBLE);
        sellerOrderLayout.setVisibility(View.VISIBLE);
        myOrderLayout.setVisibility(View.GONE);
        fluxLayout.setVisibility(View.VISIBLE);
        app.userType = 1;
      } else {
        // In referrer mode the product, seller order and buyer order sections keep the visibility
        // set in the layout; only the label, userType and fluxLayout change.
        vipGoView.setText("商家中心 >>");
        app.userType = 0;
        fluxLayout.setVisibility(View.GONE);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Mode-dependent views bound in bindViews and switched by the level row handler.
   */
  private TextView vipGoView;
  private ConstraintLayout vipLevelRow;
  private ConstraintLayout productMgrLayout;
  private ConstraintLayout sellerOrderLayout;
  private ConstraintLayout myOrderLayout;
}
