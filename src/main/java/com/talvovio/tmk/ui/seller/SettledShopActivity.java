/*
 * Lists the user's settled shops, fetched with the user token through an AsyncTask. onCreate
 * starts loadShops, and ShopLoadTask posts the request in the background. onPostExecute parses
 * Code and Info: on Code 1 it hands the JSON to parseShops, otherwise it shows Info as a toast.
 * parseShops may redirect to the login screen, and otherwise fills the shop list and shows an
 * empty-state view when it has no rows.
 */
package com.talvovio.tmk.ui.seller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.SettledShopAdapter;
import com.talvovio.tmk.model.ShopItem;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.ui.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettledShopActivity extends BaseActivity {

    private List<ShopItem> shops;

    private SettledShopActivity.ShopLoadTask shopLoadTask;
    private RecyclerView recyclerShops;
    private SettledShopAdapter shopAdapter;
    private ConstraintLayout emptyContainer;

    /**
     * Reuses one list across calls, clearing it first so a reload does not append to the old rows.
     */
    private void parseShops(String json) {
        if (shops == null) {
            shops = new ArrayList<>();
        } else {
            shops.clear();
        }
        try {
            // 重复登录控制
            if (json.contains("token")) {
                if (!app.debugEnabled) {
                    app.debugEnabled = true;
                    Intent loginIntent = new Intent(SettledShopActivity.this, LoginActivity.class);
                    startActivityForResult(loginIntent, app.getLoginRequestCode());
                    return;
                }
            }

            JSONObject jobj = new JSONObject(json);
            int code = jobj.getInt("Code");
            // onPostExecute already requires Code 1 before calling here, so this check only fails
            // if the two parses of the same JSON disagree.
            if (code == 1) {
                JSONArray jarr = new JSONArray(jobj.getString("InfoList"));
                for (int i = 0; i < jarr.length(); i++) {
                    jobj = jarr.getJSONObject(i);
                    ShopItem shop = new ShopItem();
                    // id holds the record's Id field. The click handler reads it back from
                    // there.
                    shop.id = jobj.getString("Id");
                    shop.shopName = jobj.getString("ShopName");
                    shop.shopWw = jobj.getString("KeeperName");
                    shop.shopId = jobj.getString("ShopId");
                    shop.time = jobj.getString("AddTime");
                    shop.status = jobj.getString("RandCheck");
                    shops.add(shop);
                }

                recyclerShops = (RecyclerView) findViewById(R.id.rvSettled_Shop);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerShops.setLayoutManager(layoutManager);
                // getHeight returns the RecyclerView's measured height at this moment, which is 0
                // if it has not been laid out yet.
                shopAdapter = new SettledShopAdapter(this, shops, recyclerShops.getHeight());
                shopAdapter.setOnItemClickListener(new SettledShopAdapter.SettledShopClickListener() {
                    @Override
                    public void onItemClick(View view, int pos) {
                        String t = shops.get(pos).id;
                    }
                });
                recyclerShops.setAdapter(shopAdapter);

                // The empty view is only ever made visible here; a non-empty reload does not hide
                // it again.
                if (shops.size() == 0) {
                    emptyContainer.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {

        }
    }

    private void loadShops() {
        // The token is URL-encoded because it is placed straight into the "&name=value" parameter
        // string.
        String params = "&token=" + TextUtil.encodeUrl(app.getUserToken());
        shopLoadTask = new ShopLoadTask("getdataseller?action=GetShops", params);
        shopLoadTask.execute((Void) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settled_shop);

        ConstraintLayout clBack = (ConstraintLayout) findViewById(R.id.clSettled_Shop_Back);
        clBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emptyContainer = (ConstraintLayout)findViewById(R.id.clSettled_Shop_Empty);

        loadShops();
    }

    /**
     * doInBackground runs the blocking request off the main thread, and onPostExecute gets the
     * result back on the main thread, where it can touch the views.
     */
    private class ShopLoadTask extends AsyncTask<Void, Void, String> {
        private String action;
        private String params;

        ShopLoadTask(String action, String params) {
            this.action = action;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";
            try {
                // Any exception leaves result as "", so onPostExecute still runs and takes the
                // error branch.
                result = app.postRequest(action, params);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String json) {
            // Clearing the field marks that no load is running, both here and on cancel.
            shopLoadTask = null;
            hideLoading();

            int code = 0;
            String msg = "";
            // If the reply does not parse or lacks Code, code stays 0 and msg may still be "", so
            // a failed request shows an empty toast.
            try {
                JSONObject jobj = new JSONObject(json);
                code = jobj.getInt("Code");
                msg = jobj.getString("Info");
            } catch (Exception ex) {
            }
            if (code == 1) {
                parseShops(json);
            } else {
                showToast(msg);
            }
        }

        @Override
        protected void onCancelled() {
            shopLoadTask = null;
        }
    }
}
