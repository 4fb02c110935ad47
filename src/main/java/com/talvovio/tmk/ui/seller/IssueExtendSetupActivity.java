/*
 * Lets a seller choose promotion requirements in one of three styles (general, WeChat, app), set a
 * count and a pay option, and submit a product with them. On start it reads the product fields
 * from the intent extras, builds the views and posts a request for the requirement list.
 * handleResponse splits the reply by each item's Style into three lists, each shown by its own
 * SelectAdapter, and restores earlier choices by title. Switching style through ClickHandler shows
 * one panel and clears the selections of the other two lists, so only the active list keeps
 * selections, and refreshTotal sums that list's rewards. Submitting joins the selected ids and
 * posts them with the product fields; both requests run in RequestTask, and on success
 * IssueSucessActivity opens, whose choice is passed on to this screen's caller.
 */
package com.talvovio.tmk.ui.seller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovio.tmk.MyPublic;
import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.SelectAdapter;
import com.talvovio.tmk.model.StockInfo;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.ui.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IssueExtendSetupActivity extends BaseActivity {
    /**
     * The request now running, or null once it has finished or been cancelled; each new request
     * replaces it.
     */
    private RequestTask requestTask;
    private ConstraintLayout appStyleButton;
    private ConstraintLayout genStyleButton;
    private ConstraintLayout wxStyleButton;
    private ConstraintLayout appStyleSelected;
    private ConstraintLayout genStyleSelected;
    private ConstraintLayout wxStyleSelected;
    private ConstraintLayout appPanel;
    private ConstraintLayout genPanel;
    private ConstraintLayout wxPanel;
    private ConstraintLayout shopWeixinPanel;
    private RecyclerView appRecycler;
    private RecyclerView genRecycler;
    private RecyclerView wxRecycler;
    private SelectAdapter appAdapter;
    private SelectAdapter genAdapter;
    private SelectAdapter wxAdapter;
    /**
     * The three lists are null until a reply with Code 1 has been read, and are rebuilt on each
     * such reply; the adapters hold these same list objects, so toggling an item's selected field
     * changes what the adapter draws.
     */
    private List<StockInfo> appList;
    private List<StockInfo> genList;
    private List<StockInfo> wxList;
    private String proId;
    private String classId;
    private String productUrl;
    private String title;
    private String actualPrice;
    private String picUrl;
    private String picUrls;
    private String description;
    /**
     * Count passed in by the caller; it is written into the count field only when non-empty.
     */
    private String initialCount;
    private final int initialValue = 1;
    private EditText numEdit;
    private TextView totalText;
    private int requirementStyle = 2;// 0: general, 1: WeChat, 2: app
    private int payStyle = 0; // the shown pay option; sent as pRewardCheckStyle except in app style
    private ConstraintLayout payStyle0Layout;
    private ConstraintLayout payStyle1Layout;
    private ConstraintLayout payStyle2Layout;
    private ImageView payStyle0Icon;
    private ImageView payStyle1Icon;
    /**
     * True while a selected WeChat-style item has a title containing 商家微信; submitProduct then
     * requires a shop WeChat id.
     */
    private boolean shopWeixinRequired = false;
    /**
     * Titles of requirements chosen earlier, as passed by the caller; each fetched title is
     * matched against it as a substring.
     */
    private String requirementList = "";
    /**
     * Shop WeChat id passed by the caller, used only to prefill its field.
     */
    private String shopWeixin = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_issue_extend_setup);
        // The starting intent must carry extras, as every field below is read from them.
        Bundle extras = getIntent().getExtras();
        proId = extras.getString("proId");
        classId = extras.getString("classId");
        productUrl = extras.getString("url");
        title = extras.getString("title");
        initialCount = extras.getString("count");
        actualPrice = extras.getString("actPrice");
        picUrl = extras.getString("picUrl");
        picUrls = extras.getString("picUrls");
        description = extras.getString("desc");
        // requirementStyle is read only when a requirement list is passed, so the caller must then
        // also pass it as an integer string, or Integer.valueOf throws.
        if (extras.getString("requirementList") != null) {
            requirementList = extras.getString("requirementList");
            requirementStyle = Integer.valueOf(extras.getString("requirementStyle"));
            shopWeixin = extras.getString("shopWeixin");
        }

        // The views must exist before the reply arrives, since handleResponse reaches the panels,
        // recyclers and style buttons.
        initViews();
        loadRequirements();
    }



    /**
     * Request 3 is the success screen. Its "code" extra is handed to this screen's caller under
     * result code 1, and this screen closes with it. A successful login (getLoginRequestCode, result 1) loads
     * the requirements again; backing out of login loads nothing, as the same token would only
     * open login again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3) {
            String resultStr = data.getStringExtra("code");
            Intent intent = getIntent();
            intent.putExtra("code", resultStr);
            setResult(1, intent);
            finish();
        } else if (requestCode == app.getLoginRequestCode() && resultCode == 1) {
            loadRequirements();
        }
    }

    /**
     * Sums reward over the selected items of one list: 0 is general, 1 is WeChat and any other
     * value is app. For example, selected rewards 1.5 and 2 give 3.5 before formatting. The list
     * for that style must already exist.
     */
    private void refreshTotal(int style) {
        double total = 0.0;
        if (style == 0) {
            for (int i = 0; i < genList.size(); i++) {
                if (genList.get(i).selected == 1) {
                    total = total + genList.get(i).reward;
                }
            }
        } else if (style == 1) {
            for (int i = 0; i < wxList.size(); i++) {
                if (wxList.get(i).selected == 1) {
                    total = total + wxList.get(i).reward;
                }
            }
        } else {
            for (int i = 0; i < appList.size(); i++) {
                if (appList.get(i).selected == 1) {
                    total = total + appList.get(i).reward;
                }
            }
        }

        totalText.setText(TextUtil.formatNumber(total, "0.00"));
    }

    /**
     * Reads the requirement list reply: either sends the user to login, or builds the three lists
     * and their adapters, then applies the saved style. A failure code shows the server's Info and
     * closes the screen.
     */
    private void handleResponse(String str) {
        try {
            // token problem: open the login screen once
            if (str.contains("token")) {
                // The flag is set before login starts, so a later reply containing "token" skips
                // this branch and goes on to JSON parsing. Login clears it when it succeeds, and
                // its result reloads the requirements.
                if (!MyPublic.debugEnabled) {
                    MyPublic.debugEnabled = true;
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, app.getLoginRequestCode());
                    return;
                }
            }

            JSONObject object = new JSONObject(str);
            int code = object.getInt("Code");
            String info = object.getString("Info");
            if (code == 1) {
                // Fresh lists on each successful reply, so a reload after login does not append to
                // the old items.
                genList = new ArrayList<>();
                wxList = new ArrayList<>();
                appList = new ArrayList<>();

                JSONArray array = new JSONArray(object.getString("InfoList"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    StockInfo stockInfo = new StockInfo();
                    stockInfo.id = jsonObject.getString("Id");
                    stockInfo.title = jsonObject.getString("Title");
                    stockInfo.reward = jsonObject.getDouble("Reward");
                    stockInfo.shortNum = jsonObject.getInt("ShortNum");
                    stockInfo.style = jsonObject.getInt("Style");

                    // Substring match: with requirementList "A|BC", a title "B" is also marked, as
                    // "A|BC" contains "B".
                    if (requirementList.contains(stockInfo.title)) {
                        stockInfo.selected = 1;
                        // Only a WeChat-style item sets the flag here; ClickHandler may clear it
                        // again below if another style is applied.
                        if (stockInfo.style == 1 && stockInfo.title.contains("商家微信")) shopWeixinRequired = true;
                    } else {
                        stockInfo.selected = 0;
                    }

                    // Style 0 goes to the general list, 1 to WeChat, and any other value to the
                    // app list, matching refreshTotal and submitProduct.
                    if (stockInfo.style == 0) {
                        genList.add(stockInfo);
                    } else if (stockInfo.style == 1) {
                        wxList.add(stockInfo);
                    } else {
                        appList.add(stockInfo);
                    }
                }

                // Recyclers get new layout managers and adapters on every successful reply,
                // replacing those set by an earlier one.
                appRecycler = findViewById(R.id.rvIssue_Extend_App);
                genRecycler = findViewById(R.id.rvIssue_Extend_Gen);
                wxRecycler = findViewById(R.id.rvIssue_Extend_Wx);

                LinearLayoutManager layoutManager0 = new LinearLayoutManager(this);
                // Auto-measure lets the list take the height of its items inside the panel.
                layoutManager0.setAutoMeasureEnabled(true);
                appRecycler.setLayoutManager(layoutManager0);

                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setAutoMeasureEnabled(true);
                genRecycler.setLayoutManager(layoutManager);

                LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
                layoutManager2.setAutoMeasureEnabled(true);
                wxRecycler.setLayoutManager(layoutManager2);

                // Tapping an app item flips its selected flag, redraws the list and recomputes the
                // total for the app style.
                appAdapter = new SelectAdapter(this, appList);
                appAdapter.setListener(new SelectAdapter.SelectClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        if (appList.get(index).selected == 1) {
                            appList.get(index).selected = 0;
                        } else {
                            appList.get(index).selected = 1;
                        }
                        appAdapter.notifyDataSetChanged();
                        refreshTotal(2);
                    }
                });
                appRecycler.setAdapter(appAdapter);

                // Same toggle as the app list, for the general style.
                genAdapter = new SelectAdapter(this, genList);
                genAdapter.setListener(new SelectAdapter.SelectClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        if (genList.get(index).selected == 1) {
                            genList.get(index).selected = 0;
                        } else {
                            genList.get(index).selected = 1;
                        }
                        genAdapter.notifyDataSetChanged();
                        refreshTotal(0);
                    }
                });
                genRecycler.setAdapter(genAdapter);

                // WeChat items allow at most two selections, and selecting the 商家微信 item shows the
                // shop WeChat field.
                wxAdapter = new SelectAdapter(this, wxList);
                wxAdapter.setListener(new SelectAdapter.SelectClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        if (wxList.get(index).selected == 1) {
                            wxList.get(index).selected = 0;
                        } else {
                            wxList.get(index).selected = 1;
                        }
                        // The count is taken after the toggle, so only a tap that selects can push
                        // it past two.
                        boolean weixinSelected = false;
                        int count = 0;
                        for (int i = 0; i < wxList.size(); i++) {
                            if (wxList.get(i).selected == 1) {
                                count++;
                            }
                            if (wxList.get(i).selected == 1 && wxList.get(i).title.contains("商家微信")) {
                                weixinSelected = true;
                            }
                        }

                        // With two items selected, tapping a third makes the count 3: the toast
                        // shows and that item is set back to 0, leaving the data as it was before
                        // the tap, so the panel and total are not updated.
                        if (count > 2) {
                            showToast("最多只能选择2项！");
                            wxList.get(index).selected = 0;
                        } else {
                            // The panel and flag follow the current selection, so deselecting 商家微信
                            // hides the field again.
                            if (weixinSelected) {
                                shopWeixinRequired = true;
                                shopWeixinPanel.setVisibility(View.VISIBLE);
                            } else {
                                shopWeixinRequired = false;
                                shopWeixinPanel.setVisibility(View.GONE);
                            }
                            wxAdapter.notifyDataSetChanged();
                            refreshTotal(1);
                        }
                    }
                });
                wxRecycler.setAdapter(wxAdapter);
            } else {
                showToast(info);
                finish();
                return;
            }

        } catch (Exception ex) {
            // A reply that cannot be read leaves no lists to show, so the screen closes as it
            // does for a failure code.
            finish();
            return;
        }

        // performClick runs ClickHandler for the saved style, which shows its panel and clears the
        // other two lists' selections restored above.
        if (requirementStyle == 0) {
            genStyleButton.performClick();
        } else if (requirementStyle == 1) {
            wxStyleButton.performClick();
        } else {
            appStyleButton.performClick();
        }
        refreshTotal(requirementStyle);
        // Done after performClick because the general and app cases reset shopWeixinRequired; only
        // a flag kept by the WeChat case shows the panel here.
        if (shopWeixinRequired) shopWeixinPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the views and sets their listeners; the style buttons and the submit button share
     * ClickHandler, and the rest use their own listeners.
     */
    private void initViews() {
        ConstraintLayout backLayout = findViewById(R.id.clIssue_Pro_Back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        appStyleButton = findViewById(R.id.clIssue_Extend_Style_App);
        appStyleButton.setOnClickListener(new ClickHandler());
        appStyleSelected = findViewById(R.id.clIssue_Extend_Style_App_Cur);

        genStyleButton = findViewById(R.id.clIssue_Extend_Style_Gen);
        genStyleButton.setOnClickListener(new ClickHandler());
        genStyleSelected = findViewById(R.id.clIssue_Extend_Style_Gen_Cur);

        wxStyleButton = findViewById(R.id.clIssue_Extend_Style_Wx);
        wxStyleButton.setOnClickListener(new ClickHandler());
        wxStyleSelected = findViewById(R.id.clIssue_Extend_Style_Wx_Cur);

        appPanel = findViewById(R.id.clIssue_Extend_App);
        genPanel = findViewById(R.id.clIssue_Extend_Gen);
        wxPanel = findViewById(R.id.clIssue_Extend_Wx);
        shopWeixinPanel = findViewById(R.id.clIssue_Extend_Sjwx);

        // totalText shows the reward sum from refreshTotal; the shop WeChat field is prefilled
        // with the caller's value.
        totalText = findViewById(R.id.tvIssue_Extend_Xc);
        ((EditText) findViewById(R.id.edtIssue_Extend_Sjwx)).setText(shopWeixin);

        numEdit = findViewById(R.id.edtIssue_Extend_Num);
        if (!TextUtils.isEmpty(initialCount)) {
            numEdit.setText(initialCount);
        }

        TextView numDec = findViewById(R.id.tvIssue_Extend_Num_Les);
        numDec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus stops at 1. An empty field counts as 1.
                int currentValue = TextUtils.isEmpty(numEdit.getText()) ? 1 : Integer.valueOf(numEdit.getText().toString());
                // Examples: "5" becomes "4", "1" stays "1", and an empty field becomes "1".
                if (currentValue > 1) {
                    currentValue = currentValue - 1;
                }
                numEdit.setText(String.valueOf(currentValue));
            }
        });

        TextView numAdd = findViewById(R.id.tvIssue_Extend_Num_Add);
        numAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field counts as 0, so plus gives 1.
                int currentValue = TextUtils.isEmpty(numEdit.getText()) ? 0 : Integer.valueOf(numEdit.getText().toString());
                // The limit is app.user.yhMaxView: with a limit of 5, "4" becomes "5" and "5" only
                // shows the toast with the limit.
                if (currentValue < app.user.yhMaxView) {
                    currentValue = currentValue + 1;
                    numEdit.setText(String.valueOf(currentValue));
                } else {
                    showToast("您的会员等级最多只能优化" + app.user.yhMaxView + "份!");
                }
            }
        });

        // The two icons act as a radio pair: each layout's click sets payStyle and marks its own
        // icon while unmarking the other.
        payStyle0Icon = findViewById(R.id.imgIssue_Extend_PayStyle0);
        payStyle1Icon = findViewById(R.id.imgIssue_Extend_PayStyle1);

        payStyle0Layout = findViewById(R.id.clIssue_Extend_PayStyle0);
        payStyle0Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payStyle = 0;
                payStyle0Icon.setImageResource(R.mipmap.ico_issue_rbtn_ok);
                payStyle1Icon.setImageResource(R.mipmap.ico_issue_rbtn_no);
            }
        });

        payStyle1Layout = findViewById(R.id.clIssue_Extend_PayStyle1);
        payStyle1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payStyle = 1;
                payStyle1Icon.setImageResource(R.mipmap.ico_issue_rbtn_ok);
                payStyle0Icon.setImageResource(R.mipmap.ico_issue_rbtn_no);
            }
        });

        // This layout has no listener; ClickHandler shows it only in the app style, for which
        // submitProduct always sends pay style 1.
        payStyle2Layout = findViewById(R.id.clIssue_Extend_PayStyle2);

        Button extendAddButton = findViewById(R.id.btnIssue_Pro_Add);
        extendAddButton.setOnClickListener(new ClickHandler());
    }

    /**
     * Posts the token with no loading message, so no indicator is shown, and mode 0 sends the
     * reply to handleResponse.
     */
    private void loadRequirements() {
        String params = "&token=" + TextUtil.encodeUrl(app.getUserToken());
        requestTask = new RequestTask("getdataseller?action=GetRequirements", params, "", 0);
        requestTask.execute();
    }

    /**
     * Checks in order: class id, then URL and title, then at least one requirement, then the shop
     * WeChat id when required; the first failure shows a toast and nothing is sent.
     */
    private void submitProduct() {
        if (TextUtils.isEmpty(classId)) {
            showToast("未选择分类，创建商品出错了！");
        } else if (TextUtils.isEmpty(productUrl) || TextUtils.isEmpty(title)) {
            showToast("创建商品出错了！");
        } else {
            String requirements = "";
            // Only the active style's list is read. For example, selected ids 3 and 7 give "3|7|",
            // trimmed below to "3|7".
            if (requirementStyle == 0) {
                for (int i = 0; i < genList.size(); i++) {
                    if (genList.get(i).selected == 1) {
                        requirements = requirements + genList.get(i).id + "|";
                    }
                }
            } else if (requirementStyle == 1) {
                for (int i = 0; i < wxList.size(); i++) {
                    if (wxList.get(i).selected == 1) {
                        requirements = requirements + wxList.get(i).id + "|";
                    }
                }
            }else {
                for (int i = 0; i < appList.size(); i++) {
                    if (appList.get(i).selected == 1) {
                        requirements = requirements + appList.get(i).id + "|";
                    }
                }
            }

            // Drops the trailing separator; no selection leaves the string empty, which the next
            // check rejects.
            if (requirements.endsWith("|")) {
                requirements = requirements.substring(0, requirements.length() - 1);
            }

            if (TextUtils.isEmpty(requirements)) {
                showToast("请选择推广要求！");
            } else {
                EditText shopWeixinValue = findViewById(R.id.edtIssue_Extend_Sjwx);
                String shopWeixinStr= shopWeixinValue.getText().toString().trim();

                // The id is trimmed first, so a field of only spaces counts as empty.
                if (shopWeixinRequired && TextUtils.isEmpty(shopWeixinStr)) {
                    showToast("请输入商家微信号！");
                    // Both focusable flags are set before focus is requested, and focus is asked
                    // for in both ways, so the field can take focus whether or not the device is
                    // in touch mode.
                    shopWeixinValue.setFocusable(true);
                    shopWeixinValue.setFocusableInTouchMode(true);
                    shopWeixinValue.requestFocus();
                    shopWeixinValue.requestFocusFromTouch();
                } else {
                    // The count is sent as typed, without checking it against the member limit or
                    // for emptiness.
                    String count = numEdit.getText().toString().trim();

                    // classId, actualPrice and count are appended as they are, while the other
                    // text values go through encodeUrl. pProID is sent only when proId is
                    // non-empty, and pProPushStyle is always 0. The app style always uses pay
                    // style 1.
                    String params = "&token=" + TextUtil.encodeUrl(app.getUserToken())
                            + (TextUtils.isEmpty(proId) ? "" : ("&pProID=" + proId))
                            + "&pClassId=" + classId
                            + "&pUrl=" + TextUtil.encodeUrl(productUrl)
                            + "&pTitle=" + TextUtil.encodeUrl(title)
                            + "&pActPrice=" + actualPrice
                            + "&pPicUrl=" + TextUtil.encodeUrl(picUrl)
                            + "&pDescription=" + TextUtil.encodeUrl(description)
                            + "&pPicUrls=" + TextUtil.encodeUrl(picUrls)
                            + "&pProPushStyle=0"
                            + "&pCount=" + count
                            + "&pRequirementList=" + TextUtil.encodeUrl(requirements)
                            + "&pRequirementStyle=" + requirementStyle
                            + "&pShopWeixin=" + TextUtil.encodeUrl(shopWeixinStr)
                            + "&pRewardCheckStyle=" + (requirementStyle == 2 ? 1 : payStyle);

                    requestTask = new RequestTask("getdataseller?action=AddPro", params, "创建中，请稍候...", 1);
                    requestTask.execute();
                }
            }
        }
    }

    /**
     * One listener for the three style tabs and the submit button, chosen by view id. Each style
     * case sets requirementStyle, shows its own panel and marker, hides the others, switches the
     * pay option rows and clears the other two lists' selections. It needs the lists and adapters,
     * which exist once a reply with Code 1 has been read.
     */
    private class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.clIssue_Extend_Style_App: {
                    // Pay styles 0 and 1 are hidden while this style is active. payStyle keeps the
                    // shown choice for the other styles, and submitProduct sends 1 for this one.
                    requirementStyle = 2;

                    appPanel.setVisibility(View.VISIBLE);
                    genPanel.setVisibility(View.GONE);
                    wxPanel.setVisibility(View.GONE);

                    appStyleSelected.setVisibility(View.VISIBLE);
                    genStyleSelected.setVisibility(View.GONE);
                    wxStyleSelected.setVisibility(View.GONE);

                    payStyle0Layout.setVisibility(View.GONE);
                    payStyle1Layout.setVisibility(View.GONE);
                    payStyle2Layout.setVisibility(View.VISIBLE);

                    // Clearing the hidden lists keeps selections in the active list only, which is
                    // the one submitProduct reads.
                    for (int i = 0; i < genList.size(); i++) {
                        genList.get(i).selected = 0;
                    }
                    genAdapter.notifyDataSetChanged();

                    for (int i = 0; i < wxList.size(); i++) {
                        wxList.get(i).selected = 0;
                    }
                    wxAdapter.notifyDataSetChanged();
                    // No WeChat item stays selected in this style, so the shop WeChat id is no
                    // longer required.
                    shopWeixinRequired = false;
                    break;
                }
                case R.id.clIssue_Extend_Style_Gen: {
                    requirementStyle = 0;
                    appPanel.setVisibility(View.GONE);
                    genPanel.setVisibility(View.VISIBLE);
                    wxPanel.setVisibility(View.GONE);

                    appStyleSelected.setVisibility(View.GONE);
                    genStyleSelected.setVisibility(View.VISIBLE);
                    wxStyleSelected.setVisibility(View.GONE);

                    payStyle0Layout.setVisibility(View.VISIBLE);
                    payStyle1Layout.setVisibility(View.VISIBLE);
                    payStyle2Layout.setVisibility(View.GONE);

                    for (int i = 0; i < appList.size(); i++) {
                        appList.get(i).selected = 0;
                    }
                    appAdapter.notifyDataSetChanged();

                    for (int i = 0; i < wxList.size(); i++) {
                        wxList.get(i).selected = 0;
                    }
                    wxAdapter.notifyDataSetChanged();
                    shopWeixinRequired = false;
                    break;
                }
                // The WeChat list keeps its selections here, so shopWeixinRequired and the shop
                // WeChat panel keep their state.
                case R.id.clIssue_Extend_Style_Wx: {
                    requirementStyle = 1;
                    appPanel.setVisibility(View.GONE);
                    genPanel.setVisibility(View.GONE);
                    wxPanel.setVisibility(View.VISIBLE);

                    appStyleSelected.setVisibility(View.GONE);
                    genStyleSelected.setVisibility(View.GONE);
                    wxStyleSelected.setVisibility(View.VISIBLE);

                    payStyle0Layout.setVisibility(View.VISIBLE);
                    payStyle1Layout.setVisibility(View.VISIBLE);
                    payStyle2Layout.setVisibility(View.GONE);

                    for (int i = 0; i < genList.size(); i++) {
                        genList.get(i).selected = 0;
                    }
                    genAdapter.notifyDataSetChanged();

                    for (int i = 0; i < appList.size(); i++) {
                        appList.get(i).selected = 0;
                    }
                    appAdapter.notifyDataSetChanged();
                    break;
                }
                case R.id.btnIssue_Pro_Add: {
                    submitProduct();
                    break;
                }
            }
        }
    }

    /**
     * Posts one request off the main thread and handles the reply on it. requestMode 0 is the
     * requirement list, read by handleResponse; any other mode is product creation. A non-empty
     * loadingMessage shows an indicator for the whole request.
     */
    private class RequestTask extends AsyncTask<Void, Void, String> {
        private String url;
        private String params;
        private String loadingMessage;
        private int requestMode;

        RequestTask(String url, String params, String loadingMessage, int requestMode) {
            this.url = url;
            this.params = params;
            this.loadingMessage = loadingMessage;
            this.requestMode = requestMode;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread; the Void arguments are not used.
            return runRequest(params);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task gets no onPostExecute, so the field is cleared here instead.
            requestTask = null;
        }

        @Override
        protected void onPostExecute(final String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request; an empty message means no indicator.
            if (!TextUtils.isEmpty(loadingMessage)) {
                showLoading(loadingMessage);
            }
        }

        /**
         * Any exception from postRequest gives an empty string. In mode 0 that reply fails JSON
         * parsing and closes the screen; in mode 1 it is caught without a toast.
         */
        protected String runRequest(Void... voids) {
            String str = "";
            try {
                str = app.postRequest(url, params);
            } catch (Exception ex) {
            }

            return str;
        }

        /**
         * Runs on the main thread; the indicator is hidden only when onPreExecute showed one.
         */
        protected void handleResult(String result) {
            requestTask = null;
            if (!TextUtils.isEmpty(loadingMessage)) {
                hideLoading();
            }

            if (requestMode == 0) {
                handleResponse(result);
            } else {
                // A Code other than 1 shows the server's Info and keeps the screen open, so the
                // user can change the inputs and submit again.
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("Code");
                    String info = object.getString("Info");
                    // On success the success screen opens with request code 3. Its result then
                    // closes this screen through onActivityResult.
                    if (code == 1) {
                        Intent intent = new Intent(IssueExtendSetupActivity.this, IssueSucessActivity.class);
                        startActivityForResult(intent, 3);
                    } else {
                        showToast(info);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }
}
