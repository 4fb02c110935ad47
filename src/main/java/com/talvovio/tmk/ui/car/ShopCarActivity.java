/*
 * Shows the user's shopping cart and lets the user select, favorite, delete and order items,
 * keeping the cart badge and total in step. Each server call runs app.postRequest on a new thread
 * and sends the response string to the handler built in onCreate, where msg.what picks how the
 * JSON is handled. cartItems is the shared state: showCartList replaces it on each load, clicks
 * flip each item's selected flag, and updateSummary, handleDelete, submitOrder and the order
 * result read it. Login and the purchase confirmation are separate activities whose results come
 * back through onActivityResult.
 */
package com.talvovio.tmk.ui.car;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.ShopCartAdapter;
import com.talvovio.tmk.model.CartGoods;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.Logger;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.libs.RefreshListener;
import com.talvovio.tmk.ui.CategoryActivity;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.MainActivity;
import com.talvovio.tmk.ui.MyActivity;
import com.talvovio.tmk.ui.ProductDtlActivity;
import com.talvovio.tmk.ui.order.OrderActivity;
import com.talvovio.tmk.ui.seller.SellerOrderActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopCarActivity extends BaseActivity {
    private PullRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ShopCartAdapter cartAdapter;

    /**
     * Replaced as a whole by each successful load and shortened in place by a successful single
     * delete. The adapter, click listeners, totals and order code all index into whichever list is
     * current.
     */
    private List<CartGoods> cartItems = new ArrayList<CartGoods>();
    private TextView cartCountText;
    private ImageView selectAllImage;
    private TextView totalPriceText;
    private Button buyButton;

    /**
     * Values of msg.what that the handler switches on to tell which background request a response
     * string belongs to.
     */
    private final int msgLoad = 0x01;
    private final int msgDelete = 0x02;
    private final int msgFavorite = 0x03;
    private final int msgOrder = 0x04;

    private PopupMenu popupMenu;

    /**
     * Mirrors the select-all icon. updateSummary recomputes it from the selected count after every
     * change, so the flip in onSelectAllClick only decides which way that one click goes.
     */
    private boolean allSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_car);
        try {
            initData();
            initViews();
            // Created on the main thread, so handleMessage runs there and may update views; the
            // request threads in this class pass their response strings here in a Message.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case msgDelete:
                            hideLoading();
                            // arg1 carries the list position that deleteCartItem was asked to
                            // remove.
                            int index = msg.arg1;
                            String delResult = msg.obj.toString();
                            handleDelete(delResult, index);
                            break;
                        case msgLoad:
                            String loadResult = msg.obj.toString();
                            showCartList(loadResult);
                            break;
                        case msgFavorite:
                            String res = msg.obj.toString();
                            try {
                                JSONObject json = new JSONObject(res);
                                int code = json.getInt("Code");
                                String info = json.getString("Info");
                                // On Code 1 the favorite counter is bumped and app.favoriteChanged is set.
                                // Whatever the code, the server's Info text is shown.
                                if (code==1){
                                    app.setFavoriteCount(app.getFavoriteCount() + 1);
                                    app.favoriteChanged=true;
                                }
                                showToast(info);
                            } catch (Exception ex) {
                                showToast("收藏失败！");
                            }
                            break;
                        case msgOrder:
                            hideLoading();
                            String oRes = msg.obj.toString();
                            try {
                                JSONObject json = new JSONObject(oRes);
                                int code = json.getInt("Code");
                                String info = json.getString("Info");
                                if (code == 1) {
                                    // Builds a comma list of the selected cart ids; e.g. ids 12
                                    // and 15 give "12,15," and the trailing comma is cut below.
                                    String delItems = "";
                                    for (int i = 0; i < cartItems.size(); i++) {
                                        if (cartItems.get(i).selected)
                                            delItems = delItems + cartItems.get(i).cartId + ",";
                                    }
                                    // With no item selected the string is empty, substring(0, -1)
                                    // throws, and the catch shows the order-failure toast instead
                                    // of Info.
                                    delItems = delItems.substring(0, delItems.length() - 1);
                                    // Ordered items are then removed from the cart on the server,
                                    // and deleteCartItems reloads the list.
                                    deleteCartItems(delItems);
                                }
                                showToast(info);
                            } catch (Exception ex) {
                                showToast("下单失败！");
                            }
                            break;
                    }
                }
            };
            // Runs after the handler exists, because the load thread sends its result through it.
            loadCart(true);
        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
        }
    }

    /**
     * With no token this redirects to login. It reloads only when there is a token and
     * app.cartReload is set, and loadCart clears cartReload again.
     */
    @Override
    protected void onResume() {
        if (TextUtils.isEmpty(app.getUserToken()) && !app.debugEnabled)
            gotoLogin();
        else {
            if (!TextUtils.isEmpty(app.getUserToken()) && app.cartReload)
                loadCart(true);
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent rather than the one that
        // first started the activity.
        setIntent(intent);
        initData();
    }

    private void initData() {
    }

    private void initViews() {
        try {
            cartCountText = findViewById(R.id.tvCat_Hint);
            selectAllImage = findViewById(R.id.imgCart_Select_All);
            selectAllImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSelectAllClick(view);
                }
            });
            buyButton = findViewById(R.id.btnShopCart_Buy);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBuyClick(view);
                }
            });
            totalPriceText = findViewById(R.id.tvCart_Sum);
            refreshLayout = findViewById(R.id.prlCart_Pro_List);
            refreshLayout.setRefreshListener(new RefreshListener() {
                @Override
                public void onRefresh() {
                    loadCart(false);
                }

                @Override
                public void onLoadMore() {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                        }
                    }, 1000);
                }
            });
            // Only pull-to-refresh is used; its onRefresh passes false, so loadCart skips
            // setState(1) there.
            refreshLayout.setCanLoadMore(false);

            // All four bottom tabs share onBottomNavClick, which tells them apart by view id; v is
            // reused for each tab.
            ConstraintLayout v = findViewById(R.id.clBottom_Nav_Home);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBottomNavClick(view);
                }
            });
            v = findViewById(R.id.clBottom_Nav_Fl);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBottomNavClick(view);
                }
            });
            v = findViewById(R.id.clBottom_Nav_Dd);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBottomNavClick(view);
                }
            });
            v = findViewById(R.id.clBottom_Nav_My);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBottomNavClick(view);
                }
            });
        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
        }
    }

    /**
     * show chooses whether setState(1) is applied before posting; the first load, the resume and
     * login reloads pass true, pull-to-refresh and the post-order reload pass false.
     */
    private void loadCart(boolean show) {
        try {
            // With no token the request is skipped unless app.debugEnabled is set, and gotoLogin
            // sets it, so a later empty-token call goes on to post the request.
            if (TextUtils.isEmpty(app.getUserToken()) && !app.debugEnabled)
                gotoLogin();
            else {
                if (!isNetworkAvailable(ShopCarActivity.this))
                    showToast("网络连接失败，请检查网络！");
                else {
                    String param = null;
                    if (show) refreshLayout.setState(1);
                    // Only the URL-encoded token is sent; the cart contents come back as InfoList
                    // in the JSON response.
                    param = "&token=" + TextUtil.encodeUrl(app.getUserToken());
                    final String finalParam = param;
                    // postRequest blocks until the response arrives, so it runs off the main
                    // thread and hands its result to the handler as msgLoad.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String result = app.postRequest("getdatauser?action=GetCart", finalParam);
                            Message msg = new Message();
                            msg.what = msgLoad;
                            msg.obj = result;
                            handler.sendMessage(msg);
                        }
                    }).start();
                    // Cleared as soon as the request thread starts, so a later onResume does not
                    // reload until something sets cartReload again.
                    app.cartReload = false;
                }
            }
        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
        }
    }

    /**
     * Parses a GetCart response into a new list, updates the badge, builds a fresh adapter with
     * select, open, favorite and delete handlers, and recomputes the total. Any exception resets
     * the refresh layout and shows a load-failure toast.
     */
    private void showCartList(String loadResult) {
        try {
            // Any response text containing "token" sends the user to login instead of being
            // parsed, unless debugEnabled is set.
            if (loadResult.contains("token") && !app.debugEnabled) {
                gotoLogin();
            } else {
                JSONObject json = new JSONObject(loadResult);
                // A missing InfoList, or a missing field in any item below, throws JSONException;
                // the catch then shows the failure toast and the previous list stays shown.
                JSONArray jsonArray = new JSONArray(json.getString("InfoList"));
                // Each response fills a new list of its own; cartItems and the shown adapter keep
                // the old one until the new adapter is set below.
                List<CartGoods> items = new ArrayList<CartGoods>();
                // cartCount holds the number of items in the cart. The badge is shown only when
                // that number is above zero.
                app.setCartCount(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonItem = jsonArray.getJSONObject(i);
                    CartGoods goods = new CartGoods();

                    goods.cartId = jsonItem.getString("CartId");
                    goods.proId = jsonItem.getString("CartProId");
                    goods.title = jsonItem.getString("Title");
                    goods.url = jsonItem.getString("Url");
                    goods.picUrl = jsonItem.getString("PicUrl");
                    goods.price = jsonItem.getString("Price");
                    goods.actPrice = jsonItem.getDouble("ActPrice");
                    goods.discount = jsonItem.getString("Discount");
                    goods.cartTime = jsonItem.getString("CartTime");
                    goods.rebateBack = jsonItem.getString("RebateBack");
                    goods.countLeftBack = jsonItem.getInt("CountLeftBack");
                    goods.status = jsonItem.getInt("Status");
                    goods.sellerName = jsonItem.getString("CartSellerName");
                    goods.shopName = jsonItem.getString("CartShopName");
                    // Every reload starts with nothing selected, so updateSummary below resets the
                    // total and the select-all icon.
                    goods.selected = false;

                    items.add(goods);
                }
                cartItems = items;

                if (app.getCartCount() > 0) {
                    cartCountText.setText(Integer.toString(app.getCartCount()));
                    cartCountText.setVisibility(View.VISIBLE);
                } else
                    cartCountText.setVisibility(View.INVISIBLE);
                // A new layout manager and adapter are attached on every load; the listeners read
                // the cartItems field when clicked, so they see the list current at that moment.
                recyclerView = findViewById(R.id.rvCart_Pro_List);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);

                cartAdapter = new ShopCartAdapter(this, cartItems, recyclerView.getHeight());
                cartAdapter.setOnCartClickListener(new ShopCartAdapter.CartClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {
                        String proID = cartItems.get(position).proId;
                        switch (view.getId()) {
                            case R.id.imgCart_Pro_Select:
                                // Only items with status 1 can be ticked; clicks on others are
                                // ignored, and onSelectAllClick skips them as well.
                                if (cartItems.get(position).status == 1) {
                                    cartItems.get(position).selected = !cartItems.get(position).selected;
                                    cartAdapter.refreshCheckStates();
                                    updateSummary();
                                }
                                break;
                            case R.id.imgCart_Pro_Pic:
                                Intent intent = new Intent(ShopCarActivity.this, ProductDtlActivity.class);
                                intent.putExtra("proID", proID);
                                startActivity(intent);
                                break;
                        }
                    }
                });
                cartAdapter.setOnCartLongClickListener(new ShopCartAdapter.CartLongClickListener() {
                    @Override
                    public boolean onItemLongClick(View view, final int position) {
                        // The menu is anchored to the title view inside the long-pressed row, and
                        // its handlers act on that row's position.
                        popupMenu = new PopupMenu(ShopCarActivity.this, view.findViewById(R.id.tvCart_Pro_Title));
                        popupMenu.getMenuInflater().inflate(R.menu.cart_button, popupMenu.getMenu());
                        popupMenu.show();
                        //设置popupMenu里面item的点击事件
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case R.id.menuCart_Fav:
                                        addToFavorite(position);
                                        break;
                                    case R.id.menuCart_Del:
                                        deleteCartItem(position);
                                        break;
                                }
                                return false;
                            }
                        });
                        return false;
                    }
                });
                recyclerView.setAdapter(cartAdapter);
                updateSummary();
                // The refresh indicator is ended on this success path and again in the catch, so a
                // failed parse does not leave it running.
                refreshLayout.finishRefresh();
                refreshLayout.setState(0);
            }

        } catch (Exception ex) {
            Logger.error(tag, ex.toString());
            refreshLayout.finishRefresh();
            refreshLayout.setState(0);
            showToast("加载失败，请重试！");
        }
    }

    private void updateSummary() {
        // Sums actPrice over selected items; e.g. 9.9 and 20 selected give 29.9, shown as
        // "29.90元". The buy button is enabled only while the sum is above zero, so selected items
        // priced at 0 leave it disabled.
        double sum = 0;
        int count = 0;
        for (int i = 0; i < cartItems.size(); i++) {
            if (cartItems.get(i).selected) {
                sum += cartItems.get(i).actPrice;
                count++;
            }
        }
        if (sum > 0) {
            buyButton.setBackgroundColor(Color.parseColor("#fe7700"));
            buyButton.setEnabled(true);
        } else {
            buyButton.setBackgroundColor(Color.parseColor("#d2d2d2"));
            buyButton.setEnabled(false);
        }
        // True only when every item in the list is selected, so one item whose status is not 1
        // keeps it false; an empty list (0 of 0) makes it true.
        if (count == cartItems.size()) {
            selectAllImage.setImageResource(R.mipmap.ico_cbx_sel);
            allSelected = true;
        } else {
            selectAllImage.setImageResource(R.mipmap.ico_cbx_nosel);
            allSelected = false;
        }
        totalPriceText.setText(TextUtil.formatNumber(sum, "0.00") + "元");
    }

    private void handleDelete(String delResult, int index) {
        String result;
        try {
            JSONObject json = new JSONObject(delResult);
            int code = json.getInt("Code");
            result = json.getString("Info");
            // On code 1 the server's Info is replaced by a fixed success message; on any other
            // code Info is shown and the list is left unchanged.
            if (code == 1) {
                result = "删除成功！";
                // The local count is decremented rather than fetched again from the server.
                app.setCartCount(app.getCartCount() - 1);
                cartItems.remove(index);
                cartAdapter.notifyItemRemoved(index);
                // Makes the rows after the removed one rebind, so each shows and reports its new,
                // shifted position.
                cartAdapter.notifyItemRangeChanged(index, cartAdapter.getItemCount());
                if (app.getCartCount() > 0) {
                    cartCountText.setText(Integer.toString(app.getCartCount()));
                    cartCountText.setVisibility(View.VISIBLE);
                } else
                    cartCountText.setVisibility(View.INVISIBLE);
                updateSummary();
            }
            showToast(result);
        } catch (Exception ex) {
            showToast("删除出错了，请重试！");
        }
    }

    private void deleteCartItems(String delItems) {
        // Sends one DelCart request per id, each on its own thread with no order among them, and
        // their responses are not read. loadCart(false) is called right after the threads are
        // started.
        String[] items = delItems.split(",");
        String param = "&token=" + TextUtil.encodeUrl(app.getUserToken());
        for (int i = 0; i < items.length; i++) {
            final String finalParam = param + "&pCartId=" + items[i];
            new Thread(new Runnable() {
                @Override
                public void run() {
                    app.postRequest("getdatauser?action=DelCart", finalParam);
                }
            }).start();
        }
        loadCart(false);
    }

    private void deleteCartItem(final int index) {
        // The position travels as arg1 so handleDelete can remove the same row from cartItems and
        // the adapter once the server replies.
        String proCartID = cartItems.get(index).cartId;
        String param = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pCartId=" + proCartID;
        final String finalParam = param;
        showLoading("删除中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = app.postRequest("getdatauser?action=DelCart", finalParam);
                Message msg = new Message();
                msg.what = msgDelete;
                msg.arg1 = index;
                msg.obj = result;

                handler.sendMessage(msg);
            }
        }).start();
    }

    private void addToFavorite(final int index) {
        // The product id, not the cart id, is sent to AddFavorite; the reply is handled under
        // msgFavorite, which does not read arg1.
        String proID = cartItems.get(index).proId;
        String param = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pProId=" + proID;
        final String finalParam = param;
        showLoading("处理中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = app.postRequest("getdatauser?action=AddFavorite", finalParam);
                hideLoading();
                Message msg = new Message();
                msg.what = msgFavorite;
                msg.arg1 = index;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }).start();
    }

    protected void onSelectAllClick(View view) {
        // When all are selected every item is cleared; otherwise each status-1 item is selected
        // and the rest are left. updateSummary then resets allSelected and the icon from the real
        // count; e.g. with one status-0 item among three, the click selects two and the icon
        // returns to unselected.
        if (allSelected) {
            selectAllImage.setImageResource(R.mipmap.ico_cbx_nosel);
            for (int i = 0; i < cartItems.size(); i++)
                cartItems.get(i).selected = false;
        } else {
            selectAllImage.setImageResource(R.mipmap.ico_cbx_sel);
            for (int i = 0; i < cartItems.size(); i++)
                if (cartItems.get(i).status == 1)
                    cartItems.get(i).selected = true;
        }
        allSelected = !allSelected;
        cartAdapter.refreshCheckStates();
        updateSummary();
    }

    protected void onBuyClick(View view) {
        // With nothing selected a prompt toast is shown and no confirmation dialog opens.
        boolean hasSelected = false;
        for (int i = 0; i < cartItems.size(); i++)
            if (cartItems.get(i).selected) {
                hasSelected = true;
                break;
            }
        if (!hasSelected)
            showToast("请选择购买的商品！");
        else {
            Intent intent = new Intent(ShopCarActivity.this, DialogActivity.class);
            intent.putExtra("msg", "是否确认购买？");
            intent.putExtra("hint", "在平台下单后，再去淘宝购买才可以获得返现哦");
            // This opens a confirmation dialog. Result code 1 for request getDialogRequestCode calls
            // submitOrder in onActivityResult.
            startActivityForResult(intent, app.getDialogRequestCode());
        }
    }

    private void submitOrder() {
        String ProCartIds = "", Nums = "";
        // Builds pipe-separated lists with a quantity of 1 per item; e.g. cart ids 12 and 15 give
        // pCartIds=12|15 and pCartNums=1|1. onBuyClick requires a selected item before the
        // confirmation that leads here, so there is a trailing pipe to cut.
        for (int i = 0; i < cartItems.size(); i++)
            if (cartItems.get(i).selected) {
                ProCartIds = ProCartIds + cartItems.get(i).cartId + "|";
                Nums = Nums + "1|";
            }
        ProCartIds = ProCartIds.substring(0, ProCartIds.length() - 1);
        Nums = Nums.substring(0, Nums.length() - 1);
        String param = "&token=" + TextUtil.encodeUrl(app.getUserToken()) +
                "&pCartIds=" + ProCartIds +
                "&pCartNums=" + Nums;
        final String finalParam = param;
        showLoading("下单中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The reply is handled under msgOrder, which on code 1 deletes the ordered items
                // from the cart.
                String result = app.postRequest("getdatauser?action=AddCartOrders", finalParam);
                Message msg = new Message();
                msg.what = msgOrder;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }).start();
    }

    protected void onBottomNavClick(View view) {
        switch (view.getId()) {
            case R.id.clBottom_Nav_Home:
                openActivity(MainActivity.class);
                break;
            case R.id.clBottom_Nav_Fl:
                openActivity(CategoryActivity.class);
                break;
            case R.id.clBottom_Nav_Dd:
                // app.userType equal to 1 selects the seller order screen, and any other value
                // selects the buyer order screen.
                if (app.userType == 1)
                    openActivity(SellerOrderActivity.class);
                else openActivity(OrderActivity.class);
                break;
            case R.id.clBottom_Nav_My:
                openActivity(MyActivity.class);
                break;
        }
    }

    /**
     * Setting debugEnabled here means later empty-token checks in loadCart, onResume and
     * showCartList no longer redirect to login. Setting cartReload lets the login result or the next
     * onResume trigger a reload.
     */
    private void gotoLogin() {
        app.debugEnabled = true;
        app.cartReload = true;
        Intent i = new Intent(this, LoginActivity.class);
        // The login result returns to onActivityResult under app.getLoginRequestCode().
        startActivityForResult(i, app.getLoginRequestCode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before onResume, so clearing cartReload here stops onResume from
        // starting a second load. Because gotoLogin sets cartReload, returning from login reloads
        // whatever the result code, and with debugEnabled set the reload passes the empty-token
        // check.
        if (requestCode == app.getLoginRequestCode()) {
            if (resultCode == 1 || app.cartReload) {
                app.cartReload = false;
                loadCart(true);
            }
        } else if (requestCode == app.getDialogRequestCode()) {
            // Only result code 1 from the confirmation dialog places the order; any other result
            // leaves the selection unchanged.
            if (resultCode == 1) {
                submitOrder();
            }
        }
    }
}
