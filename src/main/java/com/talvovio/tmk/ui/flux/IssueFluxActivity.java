/*
 * Publishes a new referrer entry. The user pastes a product link, the screen looks up the
 * product's title and first picture, then the user enters a keyword and a count, picks phone or PC
 * as the source, and submits. Each edit to the link schedules a lookup 1.5 s later, which runs
 * only if the link has been idle for at least 1 s and contains "id=" followed by digits. Both the
 * lookup and the publish go through IssueRequestTask: mode 0 fills the title and picUrl, and mode
 * 1 shows the result dialog. Publishing is confirmed through DialogActivity with confirmCode;
 * after the success dialog closes the activity finishes, returning sourceType as "from" when that
 * dialog returned 1.
 */
package com.talvovio.tmk.ui.flux;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.DialogActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class IssueFluxActivity extends BaseActivity {
    private final int confirmCode = 1;
    private EditText linkInput;
    private EditText titleInput;
    private EditText keywordInput;
    private EditText viewsInput;
    private ImageView phoneIcon;
    private ImageView pcIcon;
    /**
     * "1" for phone and "0" for PC, set by the two toggle clicks; phone is the default.
     */
    private String sourceType = "1";

    private ImageView proPicView;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Stays empty until a lookup succeeds; submitIssue sends it as mPicUrl.
     */
    private String picUrl = "";
    private boolean isBusy = false;

    private IssueRequestTask task;
    /**
     * Time of the last non-empty edit to the link, read by DelayedProductFetch to debounce
     * lookups.
     */
    private long lastInputTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_flux);

        imageLoader = ImageLoader.getInstance();
        // Uses the loading placeholder while loading, for an empty URI and on failure, and caches
        // images in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_loading)
                .showImageForEmptyUri(R.drawable.pic_loading).showImageOnFail(R.drawable.pic_loading).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();

        ConstraintLayout back = (ConstraintLayout) findViewById(R.id.clIssue_Flux_Back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        linkInput = (EditText) findViewById(R.id.edtIssue_Flux_ProUrl);
        // Only the link field triggers product lookups.
        linkInput.addTextChangedListener(textWatcher);
        titleInput = (EditText) findViewById(R.id.tvIssue_Flux_ProTitle);
        keywordInput = (EditText) findViewById(R.id.edtIssue_Flux_Keyword);
        viewsInput = (EditText) findViewById(R.id.edtIssue_Flux_Views);

        proPicView = (ImageView) this.findViewById(R.id.imgIssue_Flux_ProPic);
        proPicView.setScaleType(ImageView.ScaleType.FIT_XY);
        proPicView.setAdjustViewBounds(true);

        phoneIcon = (ImageView) findViewById(R.id.imgIssue_Flux_Phone);
        pcIcon = (ImageView) findViewById(R.id.imgIssue_Flux_Pc);

        ConstraintLayout phone = (ConstraintLayout) findViewById(R.id.clIssue_Flux_Phone);
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sourceType = "1";
                phoneIcon.setImageResource(R.mipmap.ico_issue_rbtn_ok);
                pcIcon.setImageResource(R.mipmap.ico_issue_rbtn_no);
            }
        });
        ConstraintLayout pc = (ConstraintLayout) findViewById(R.id.clIssue_Flux_Pc);
        pc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sourceType = "0";
                phoneIcon.setImageResource(R.mipmap.ico_issue_rbtn_no);
                pcIcon.setImageResource(R.mipmap.ico_issue_rbtn_ok);
            }
        });

        Button issueBtn = (Button) this.findViewById(R.id.btnIssue_Flux);
        issueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitIssue(true);
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing the link resets the title field to its placeholder text.
            if (TextUtils.isEmpty(s)) {
                titleInput.setText("商品标题");
                proPicView.setVisibility(View.VISIBLE);
            } else {
                // Each edit records its time and posts its own runnable. For example, with edits
                // at 0 ms and 800 ms, the first runnable runs at 1500 ms, sees only 700 ms of idle
                // time and skips; the second runs at 2300 ms, sees 1500 ms and fetches.
                lastInputTime = System.currentTimeMillis();
                // Created inside a UI callback, so the Handler uses the main looper and the
                // runnable runs on the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new DelayedProductFetch(), 1500);
            }

        }
    };

    /**
     * Posted once per edit; it compares the current time with the shared lastInputTime.
     */
    class DelayedProductFetch implements Runnable {

        @Override
        public void run() {

            if ((System.currentTimeMillis() - lastInputTime) >= 1000)
                // Fetch only once the link input has been idle for at least a second
                fetchProductInfo();
        }
    }

    /**
     * Checks the link and title, then the keyword, then the count; the first empty one gets a
     * toast and focus, and submission stops.
     */
    private void submitIssue(boolean confirm) {
        String proUrl = linkInput.getText().toString().trim();
        String title = titleInput.getText().toString().trim();
        if (TextUtils.isEmpty(proUrl) || TextUtils.isEmpty(title)) {
            showToast("请输入您的宝贝链接！");
            // Makes the field focusable by key and touch before asking for focus.
            linkInput.setFocusable(true);
            linkInput.setFocusableInTouchMode(true);
            linkInput.requestFocus();
            linkInput.requestFocusFromTouch();
            return;
        }

        String keyword = keywordInput.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            showToast("请输入关键词！");
            keywordInput.setFocusable(true);
            keywordInput.setFocusableInTouchMode(true);
            keywordInput.requestFocus();
            keywordInput.requestFocusFromTouch();
            return;
        }

        String views = viewsInput.getText().toString().trim();
        if (TextUtils.isEmpty(views)) {
            showToast("请输入数量！");
            viewsInput.setFocusable(true);
            viewsInput.setFocusableInTouchMode(true);
            viewsInput.requestFocus();
            viewsInput.requestFocusFromTouch();
            return;
        }
        // With confirm true this only asks for confirmation; onActivityResult calls back with
        // false to post.
        if (confirm) {
            Intent confirmIntent = new Intent(IssueFluxActivity.this, DialogActivity.class);
            confirmIntent.putExtra("msg", "确定发布吗？");
            startActivityForResult(confirmIntent, confirmCode);
        } else {
            // The count and source are appended raw; the token, link, keyword and picture URL are
            // URL-encoded.
            String param = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&" +
                    "mProUrl=" + TextUtil.encodeUrl(proUrl) + "&" +
                    "mKeyWord=" + TextUtil.encodeUrl(keyword) + "&" +
                    "mViews=" + views + "&" +
                    "mPicUrl=" + TextUtil.encodeUrl(picUrl) + "&" +
                    "mFrom=" + sourceType;

            // Mode 1 makes handleResult show the result dialog instead of filling in product
            // fields.
            task = new IssueRequestTask("getdataseller?action=AddReferrer", param, "发布中，请稍候...", 1);
            task.execute(new Void[0]);
        }
    }

    /**
     * Called on the UI thread from DelayedProductFetch once the link has been idle long enough.
     */
    private void fetchProductInfo() {

        String proUrl = linkInput.getText().toString().trim();
        if (TextUtils.isEmpty(proUrl))
            return;

        // Case-insensitive "id=" followed by zero or more digits, anywhere in the link; for
        // example "...?ID=123" matches, and so does a bare "id=".
        String regEx = "id=[\\d]*";
        Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE); // 忽略大小写的写法
        Matcher matcher = pattern.matcher(proUrl);
        if (!matcher.find())
            return;

        String param = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pProUrl=" + TextUtil.encodeUrl(proUrl);
        // Mode 0 makes handleResult fill in the title and picture; this replaces whatever task the
        // field held.
        task = new IssueRequestTask("getdataseller?action=GetProduct", param, "正在获取宝贝信息..", 0);
        task.execute(new Void[0]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        if (requestCode == app.getDialogRequestCode()) {
            if (resultCode == 1) {
                // Adds the chosen source as "from" to the launching intent before returning it
                // with result 1.
                Intent returnIntent = this.getIntent();
                returnIntent.putExtra("from", sourceType);
                setResult(1, returnIntent);
            }
            finish();
        } else if (requestCode == confirmCode) {
            if (resultCode == 1) {
                submitIssue(false);
            }
        }
    }

    /**
     * onPreExecute shows loading, doInBackground posts off the UI thread, and onPostExecute parses
     * the reply on the UI thread according to mode.
     */
    private class IssueRequestTask extends AsyncTask<Void, String, String> {
        private String url;
        private String params;
        private String message;
        private int mode;

        IssueRequestTask(String mUrl, String mParams, String mMessage, int mMode) {
            url = mUrl;
            params = mParams;
            message = mMessage;
            mode = mMode;
        }

        /**
         * Request exceptions yield an empty string, which makes parsing fail in handleResult, so
         * nothing is shown.
         */
        protected String fetchResponse(Void... params) {
            String servRet = "";
            try {
                servRet = app.postRequest(this.url, this.params);
            } catch (Exception e) {
            }
            return servRet;
        }

        /**
         * Clears the task and hides loading under the same message test used in onPreExecute
         * before parsing the reply.
         */
        protected void handleResult(String result) {
            task = null;
            if (!TextUtils.isEmpty(this.message))
                hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                int code = object.getInt("Code");
                String info = object.getString("Info");
                if (code == 1) {
                    // Lookup reply: the title comes from InfoObj.Title, and the picture is the
                    // first "|"-separated entry of TitlePics; for example, "a.jpg|b.jpg" gives
                    // "a.jpg". A missing key throws, and the catch below swallows it.
                    if (mode == 0) {
                        JSONObject product = object.getJSONObject("InfoObj");
                        titleInput.setText(product.getString("Title"));
                        picUrl = product.getString("TitlePics").split("\\|")[0];
                        imageLoader.displayImage(picUrl, proPicView, displayOptions);
                    } else if (mode == 1) {
                        Intent intent = new Intent(IssueFluxActivity.this, DialogActivity.class);
                        intent.putExtra("msg", info);
                        intent.putExtra("okOnly", "1");
                        startActivityForResult(intent, app.getDialogRequestCode());
                    }
                } else {
                    // Any code other than 1 shows the server's Info as a toast.
                    showToast(info);
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected  String doInBackground(Void... voids){return fetchResponse(voids);}
        @Override
        protected void onPostExecute(String str){handleResult(str);}
        /**
         * Clears the task field on cancellation as well.
         */
        @Override
        protected void onCancelled() {
            task = null;
        }

        /**
         * Shows the loading indicator only when a message was given.
         */
        @Override
        protected void onPreExecute() {
            if (!TextUtils.isEmpty(this.message))
                showLoading(this.message);
        }
    }
}
