/*
 * Edits the re-push settings of an existing referrer entry. The launching intent supplies the id,
 * picture, title, keeper and the current rePush/rePushHour, which are shown and preset in two
 * spinners. The spinner listeners write the user's choices into rePush and rePushHour, and
 * submitSetting reads them. Submitting takes two steps: submitSetting(true) opens a confirmation
 * DialogActivity, and only a result of 1 for confirmCode calls submitSetting(false), which posts
 * on a background SetupRequestTask. A successful reply opens an OK-only dialog under
 * app.getDialogRequestCode(); when it closes the activity finishes, passing result 1 back if the
 * dialog returned 1.
 */
package com.talvovio.tmk.ui.flux;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.custom.FullImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FluxSetupActivity extends BaseActivity {
    /**
     * Request code for the confirmation dialog; onActivityResult uses it to tell this result apart
     * from the one for app.getDialogRequestCode().
     */
    private final int confirmCode = 1;
    private FullImageView proPicView;
    private ArrayAdapter<String> timesAdapter;
    private ArrayAdapter<String> hourAdapter;

    private ImageLoader imageLoader;

    private String referrerId;
    private String proPic;
    private String title;
    private String keeper;
    /**
     * Stored as the times spinner position in string form, so "0" means the prompt entry and
     * nothing has been chosen; onCreate overwrites it from the extras.
     */
    private String rePush = "0";
    /**
     * Hours between pushes as a string; "-1" marks the prompt entry (no choice) and "0" means
     * immediately. onCreate overwrites it from the extras.
     */
    private String rePushHour = "0";

    /**
     * The request in flight; handleResult and onCancelled clear it.
     */
    private SetupRequestTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flux_setup);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no entry to edit, so the screen closes right away.
        if (extras == null) {
            showToast("操作错误，已退出设置！");
            finish();
            return;
        }
        referrerId = extras.getString("id");
        proPic = extras.getString("proPic");
        title = extras.getString("title");
        keeper = extras.getString("keeper");
        rePush = extras.getString("rePush");
        rePushHour = extras.getString("rePushHour");

        imageLoader = ImageLoader.getInstance();

        ConstraintLayout back = (ConstraintLayout) findViewById(R.id.clIssue_Flux_Back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        proPicView = (FullImageView) this.findViewById(R.id.imgIssue_Flux_ProPic);
        proPicView.setScaleType(ImageView.ScaleType.FIT_XY);
        proPicView.setAdjustViewBounds(true);

        // Image display errors are ignored so the rest of the screen still loads.
        try {
            imageLoader.displayImage(proPic, proPicView);
        } catch (Exception e) {
        }

        TextView proTitleView = (TextView) findViewById(R.id.tvIssue_Flux_ProTitle);
        proTitleView.setText(title);

        TextView keeperView = (TextView) findViewById(R.id.tvIssue_Flux_Keeper);
        keeperView.setText(keeper);

        Button settingBtn = (Button) this.findViewById(R.id.btnFlux_Setup);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSetting(true);
            }
        });

        // The list position equals the count it stands for ("1次" sits at 1), so the listener can
        // store the position directly; position 0 is the prompt.
        List<String> timesList = new ArrayList<String>();
        timesList.add("选择次数");
        timesList.add("1次");
        timesList.add("2次");
        timesList.add("3次");
        timesList.add("4次");
        Spinner timesSpinner = (Spinner) this.findViewById(R.id.spIssue_Flux_Times);
        timesAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, timesList);
        timesSpinner.setAdapter(timesAdapter);
        timesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                rePush = String.valueOf(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Restores the saved count by position, so rePush must hold a numeric string from 0 to 4.
        timesSpinner.setSelection(Integer.valueOf(rePush));

        List<String> hourList = new ArrayList<String>();
        hourList.add("选择时间");
        hourList.add("立即");
        hourList.add("2小时");
        hourList.add("4小时");
        hourList.add("6小时");
        hourList.add("8小时");
        hourList.add("10小时");
        hourList.add("12小时");
        hourList.add("24小时");
        Spinner hourSpinner = (Spinner) this.findViewById(R.id.spIssue_Flux_JgTime);
        hourAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, hourList);
        hourSpinner.setAdapter(hourAdapter);
        hourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the spinner position to hours; for example, position 3 ("4小时") gives "4",
                // and the prompt at position 0 gives "-1", which blocks submitSetting.
                if (i == 0) {
                    rePushHour = "-1";
                } else if (i == 1) {
                    rePushHour = "0";
                } else if (i == 2) {
                    rePushHour = "2";
                } else if (i == 3) {
                    rePushHour = "4";
                } else if (i == 4) {
                    rePushHour = "6";
                } else if (i == 5) {
                    rePushHour = "8";
                } else if (i == 6) {
                    rePushHour = "10";
                } else if (i == 7) {
                    rePushHour = "12";
                } else if (i == 8) {
                    rePushHour = "24";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Reverses the mapping by rebuilding the label: "6" becomes "6小时", which is position 4,
        // and "0" becomes "立即" at position 1. A value with no matching label makes getPosition
        // return -1, and any exception here is ignored.
        try {
            String selectHour = rePushHour.equals("0") ? "立即" : rePushHour + "小时";
            hourSpinner.setSelection(hourAdapter.getPosition(selectHour));
        } catch (Exception e) {
        }
    }

    /**
     * With confirm true this only asks for confirmation; the post happens when onActivityResult
     * calls back with false.
     */
    private void submitSetting(boolean confirm) {
        // Returns silently while either spinner still shows its prompt.
        if (rePush.equals("0") || rePushHour.equals("-1"))
            return;
        if (confirm) {
            Intent confirmIntent = new Intent(FluxSetupActivity.this, DialogActivity.class);
            confirmIntent.putExtra("msg", "确定设置吗？");
            startActivityForResult(confirmIntent, confirmCode);
        } else {
            // Only the token is URL-encoded; the other three values are appended as they are.
            String param = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&" +
                    "mReferrerId=" + referrerId + "&" +
                    "mRePush=" + rePush + "&" +
                    "mRePushHour=" + rePushHour;

            // The non-empty message makes the task show and later hide a loading indicator.
            task = new SetupRequestTask("getdataseller?action=GetReferrerSetting", param, "设置中，请稍候...", 1);
            task.execute(new Void[0]);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Result of the success dialog opened by handleResult.
        if (requestCode == app.getDialogRequestCode()) {
            if (resultCode == 1) {
                // Returns the launching intent to the caller with result 1.
                setResult(1, this.getIntent());
            }
            finish();
        } else if (requestCode == confirmCode) {
            if (resultCode == 1) {
                submitSetting(false);
            }
        }
    }

    /**
     * onPreExecute shows the loading indicator, doInBackground posts the request off the UI
     * thread, and onPostExecute hands the reply to handleResult on the UI thread.
     */
    private class SetupRequestTask extends AsyncTask<Void, String, String> {
        private String url;
        private String params;
        private String message;
        private int mode;

        SetupRequestTask(String mUrl, String mParams, String mMessage, int mMode) {
            url = mUrl;
            params = mParams;
            message = mMessage;
            mode = mMode;
        }

        /**
         * Any request exception yields an empty string, which then fails JSON parsing in
         * handleResult, so the user sees nothing.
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
         * Hides the loading indicator under the same message test that onPreExecute used to show
         * it.
         */
        protected void handleResult(String result) {
            task = null;
            if (!TextUtils.isEmpty(this.message))
                hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                int code = object.getInt("Code");
                String info = object.getString("Info");
                // Code 1 means success, and Info is shown in an OK-only dialog; any other code
                // shows Info as a toast. Parse errors are swallowed.
                if (code == 1) {
                    Intent intent = new Intent(FluxSetupActivity.this, DialogActivity.class);
                    intent.putExtra("msg", info);
                    intent.putExtra("okOnly", "1");
                    startActivityForResult(intent, app.getDialogRequestCode());
                } else {
                    showToast(info);
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected  String doInBackground(Void... voids){return fetchResponse(voids);}
        @Override
        protected void onPostExecute(String str){handleResult(str);}
        @Override
        protected void onCancelled() {
            // Clears the task field on cancellation as well.
            task = null;
        }

        @Override
        protected void onPreExecute() {
            if (!TextUtils.isEmpty(this.message))
                showLoading(this.message);
        }
    }
}
