/*
 * Lets a user build a picture-and-text report for an order and post it to the server. Pictures are
 * picked from the gallery after a storage permission check, then compressed and uploaded one at a
 * time by UploadTask with action 0. Each returned thumbnail and full-size URL joins thumbUrls and
 * picUrls, which the grid adapter shows. The lists are saved through app.saveReport, so the same
 * order can restore them later. Submitting runs UploadTask with action 1, and on success the
 * activity returns the text and joined picture lists to its caller with result code 1.
 */
package com.talvovio.tmk.ui.order;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talvovio.tmk.MyPublic;
import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.ReportPicAdapter;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.FileUploader;
import com.talvovio.tmk.codec.FlagStore;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.custom.ImageUtils;
import com.talvovio.tmk.ui.ShowBigPicActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExtendReportActivity extends BaseActivity {
    /**
     * Stays "0" unless the launching intent supplies "isSeller"; "1" makes the report read-only by
     * disabling the text box and hiding the submit control.
     */
    private String isSeller = "0";
    private String orderId, status;
    /**
     * Path of the picture being uploaded; after onImagePicked it holds the compressed copy, which
     * UploadTask action 0 reads on its background thread.
     */
    private String localPicPath;
    /**
     * The '|'-joined, URL-encoded thumbnail list built by submitReport and returned to the caller
     * after a successful post.
     */
    private String thumbPicsParam;
    /**
     * Thumbnail URLs backing the grid adapter. While the report is editable it ends with a
     * "default" placeholder, so it can be one longer than picUrls, while each real picture sits at
     * the same index in both lists.
     */
    private List<String> thumbUrls;
    private List<String> picUrls;
    /**
     * Starts as the "workPics" extra from the intent, then submitReport rebuilds it as the
     * encoded, '|'-joined full-size list.
     */
    private String workPics;
    private String reportText;

    private EditText contentEdit;
    private ReportPicAdapter picAdapter;

    private static String uploadUrl = "http://p.service.example/service?Action=OrderTkPostPics";
    private Uri picUri;
    /**
     * The task last started, set back to null in onPostExecute and onCancelled.
     */
    private UploadTask uploadTask;

    /**
     * Resolves the picked URI to a file path, compresses the file and starts an upload only if the
     * resulting path ends in .png, .PNG, .jpg or .JPG. For request code 3 the URI comes from the
     * result intent; a missing intent or URI shows an error and stops.
     */
    private void onImagePicked(int requestCode, Intent data) {
        try {
            if(requestCode == 3) {
                if (data == null) {
                    Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                    return;
                }
                picUri = data.getData();
                if (picUri == null) {
                    Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            String[] projection = { MediaStore.Images.Media.DATA };
            // Querying the media store's DATA column turns a content URI into a file path; when
            // the query returns no cursor, the URI's own path is used instead.
            Cursor cursor = getContentResolver().query(picUri, projection, null, null, null);
            if(cursor != null) {
                int colIndex = cursor.getColumnIndexOrThrow(projection[0]);
                cursor.moveToFirst();
                localPicPath = cursor.getString(colIndex);
                cursor.close();
            }else{
                localPicPath = picUri.getPath();
            }
            // A null result falls through to the wrong-file toast below, because the extension
            // check needs a non-null path.
            localPicPath = ImageUtils.compressAndSave(localPicPath);
            if(localPicPath!=null && (localPicPath.endsWith(".png") || localPicPath.endsWith(".PNG")
                    || localPicPath.endsWith(".jpg") || localPicPath.endsWith(".JPG"))) {
                uploadImage(localPicPath);
            }else{
                Toast.makeText(this, "选择图片文件不正确!!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception from the lookup, the compression or starting the upload ends in this
            // single toast.
            showToast("选择图片文件出错!!");
        }
    }

    private void uploadImage(String picPath) {
        // The body is empty because action 0 sends the file at localPicPath rather than a form
        // body.
        String url = uploadUrl + "&pSoft=1";
        uploadTask = new UploadTask(url,"","正在上传文件...",0);
        uploadTask.execute((Void)null);
    }

    // action 0 uploads the picked image, any other action posts the report
    private class UploadTask extends AsyncTask<Void, Void, String> {
        /**
         * Target URL; for action 1 it is handed unchanged to app.postRequest.
         */
        private final String url;
        private final String body;
        private final String message;
        private final int action;

        UploadTask(String url, String body, String message, int action) {
            this.url = url;
            this.body = body;
            this.message = message;
            this.action = action;
        }

        @Override
        protected String doInBackground(Void... args) {
            // Runs off the UI thread; both branches return the raw server reply, which
            // onPostExecute parses as JSON.
            if(action == 0) {
                return FileUploader.upload(localPicPath, url);
            }
            return app.postRequest(url,body);
        }

        @Override
        protected void onCancelled() {
            uploadTask = null;
        }

        @Override
        protected void onPreExecute() {
            showLoading(message);
        }

        @Override
        protected void onPostExecute(final String result) {
            // Cleared before parsing, so the field no longer points at this task even if the
            // parsing below throws.
            uploadTask = null;
            hideLoading();

            try {
                // The reply must be a JSON object with an integer Code and a string Info; Code 1
                // means success. A null or non-JSON reply ends in the read-error toast at the
                // bottom.
                JSONObject json = new JSONObject(result);
                int code = json.getInt("Code");
                String info = json.getString("Info");

                if (action == 0) {
                    if (code == 1) {
                        try {
                            // InfoObj is itself a JSON string holding picUrlTh0, the thumbnail
                            // shown in the grid, and picUrlTh1, the full-size URL opened by
                            // ShowBigPicActivity.
                            JSONObject jobj = new JSONObject(json.getString("InfoObj"));
                            String thumbUrl = jobj.getString("picUrlTh0");
                            String picUrl = jobj.getString("picUrlTh1");
                            // insert before the trailing "default" add-picture cell
                            int addIndex = thumbUrls.size() - 1;
                            // With thumbs [a, default], addIndex is 1 and the new thumb lands at
                            // index 1, giving [a, new, default]; picUrls [a] becomes [a, new], so
                            // index 1 is the same picture in both lists.
                            thumbUrls.add(addIndex, thumbUrl);
                            picUrls.add(picUrl);
                            picAdapter.notifyDataSetChanged();
                            savePicsLocally();
                        } catch (Exception ex) {}
                    } else {
                        showToast(info);
                    }
                    // Runs after both success and failure of the upload.
                    ImageUtils.clearCache();
                } else {
                    if (code == 1) {
                        // Passes empty strings in place of the order id and the lists that
                        // savePicsLocally stores.
                        app.saveReport("","","");
                        // Reusing the launching intent returns its original extras together with
                        // the new content, workPics and workPicsTh values.
                        Intent intent = getIntent();
                        intent.putExtra("content", reportText);
                        intent.putExtra("workPics", workPics);
                        intent.putExtra("workPicsTh", thumbPicsParam);
                        setResult(1,intent);
                        finish();
                    } else {
                        showToast(info);
                    }
                }
            } catch (Exception ex) {
                showToast("读取上传结果出错了！");
            }
        }
    }

    /**
     * Request code 3 sends the pick result through onActivityResult to onImagePicked.
     */
    private void openGallery() {
        try {
            Intent pickIntent = new Intent();
            pickIntent.setType("image/*");
            pickIntent.setAction(Intent.ACTION_PICK);
            startActivityForResult(pickIntent, 3);
        }catch(Exception ex) {
            showToast("打开相册出错了");
        }
    }

    /**
     * Configures the ImageLoader singleton with memory and disk caching in the app's own cache
     * directory, loading up to three images at once with the newest request first; any setup
     * exception is ignored.
     */
    private void initImageLoader(){
        try {
            File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), MyPublic.cacheDir);
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .defaultDisplayImageOptions(defaultOptions)
                    .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(12582912))
                    .memoryCacheSize(12582912)
                    .diskCacheSize(33554432)
                    .diskCacheFileCount(100)
                    .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir))
                    .threadPoolSize(3)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
            ImageLoader.getInstance().init(config);
        }catch (Exception e){}
    }

    /**
     * Gates the gallery behind WRITE_EXTERNAL_STORAGE. If granted, the gallery opens at once.
     * Otherwise the Tmk_Storage flag tells whether a rationale was due at the previous request; if
     * it was and none is offered now, the user goes to DialogActivity as request 1, else the
     * permissions are requested with code 2.
     */
    private void checkStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (FlagStore.getInstance(this, "Tmk_Storage").isFlag() &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("msg","使用拍照故障");
                intent.putExtra("hint","需要开启读写数据权限才可以使用拍照功能");
                startActivityForResult(intent, 1);
            } else {
                // The flag is written before requesting, so the next call can tell a first request
                // from one made after the user has already denied it.
                FlagStore.getInstance(this, "Tmk_Storage").setFlag(
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                // Camera and storage are both requested; onRequestPermissionsResult looks only at
                // the second result, storage.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }else{
            openGallery();
        }
    }

    /**
     * Joins picUrls and the thumbUrls other than "default" with '|' and stores them with orderId,
     * so onCreate can restore them for this order. Lists [x, y] give 'x|y' and empty lists give
     * ''. Unlike submitReport, the URLs are stored without encoding.
     */
    private void savePicsLocally() {
        String picsParam = "";
        for(int i = 0; i < picUrls.size(); i++) {
            picsParam += picUrls.get(i) + "|";
        }
        if (!TextUtils.isEmpty(picsParam)) {
            // Drops the '|' left after the last entry.
            picsParam = picsParam.substring(0, picsParam.length() - 1);
        }

        String thumbPicsParam = "";
        for(int i=0; i<thumbUrls.size(); i++)
        {
            if(thumbUrls.get(i).equals("default")){
                continue;
            }
            thumbPicsParam += thumbUrls.get(i) + "|";
        }
        if (!TextUtils.isEmpty(thumbPicsParam)) {
            thumbPicsParam = thumbPicsParam.substring(0, thumbPicsParam.length() - 1);
        }

        app.saveReport(orderId, picsParam, thumbPicsParam);
    }

    /**
     * Validates, then posts. The text is trimmed and must not be empty, and both picture lists
     * need at least one entry. Unlike savePicsLocally, each URL passes through TextUtil.encodeUrl
     * before joining.
     */
    protected void submitReport(View v) {
        try {
            reportText = contentEdit.getText().toString();
            reportText = reportText.trim();
            if (TextUtils.isEmpty(reportText)) {
                showToast("请输入报告文字！");
                return;
            }

            // Rebuilt from empty on every press, so a retry after an error does not repeat
            // entries.
            thumbPicsParam = "";
            for(int i=0; i<thumbUrls.size(); i++)
            {
                if(thumbUrls.get(i).equals("default")){
                    continue;
                }
                thumbPicsParam += TextUtil.encodeUrl(thumbUrls.get(i)) + "|";
            }
            // Empty when thumbUrls holds only the "default" cell or nothing at all.
            if (TextUtils.isEmpty(thumbPicsParam)) {
                showToast("请上传完成报告图！");
                return;
            }
            thumbPicsParam = thumbPicsParam.substring(0, thumbPicsParam.length() - 1);

            workPics = "";
            for(int i=0; i<picUrls.size(); i++)
            {
                workPics += TextUtil.encodeUrl(picUrls.get(i)) + "|";
            }
            if (TextUtils.isEmpty(workPics)) {
                showToast("请上传完成报告图！");
                return;
            }
            workPics = workPics.substring(0, workPics.length() - 1);

            // Only the token and the report text are encoded here; the picture lists were encoded
            // per URL above, and orderId is sent as given.
            String tokenParam = "&token=" + TextUtil.encodeUrl(app.getUserToken());
            String orderParam = "&pOrderId=" + orderId;
            String reportTextParam = "&pWorkContent=" + TextUtil.encodeUrl(reportText);
            String workPicsParam = "&pWorkPics=" + workPics;
            String workThumbPicsParam = "&pWorkPicsTh=" + thumbPicsParam;

            // A form-style string that starts with '&', for example
            // '&token=t&pOrderId=5&pWorkContent=c&pWorkPics=a|b&pWorkPicsTh=ta|tb'.
            String body = tokenParam + orderParam + reportTextParam + workPicsParam + workThumbPicsParam;
            // A relative URL, sent by action 1 through app.postRequest.
            String url = "getdatauser?action=OrderTkPost";

            uploadTask = new UploadTask(url, body,"正在提交报告...",1);
            uploadTask.execute((Void)null);
        }catch (Exception ex){
            // Covers only failures while building the request; server-side failures are shown
            // later by UploadTask.
            showToast("提交报告失败！！");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 comes back from DialogActivity, where result 1 opens this app's details settings
        // as request 2. Code 2 comes back from that settings screen, where result 1 checks the
        // permission again. Code 3 is the gallery pick.
        switch (requestCode) {
            case 1:
                if (resultCode==1) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, 2);
                }
                break;
            case 2:
                if (resultCode==1) {
                    checkStoragePermission();
                }
                break;
            case 3:
                if(resultCode == Activity.RESULT_OK) {
                    onImagePicked(requestCode, data);
                }
                break;
        }
        // Called for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extend_report);

        initImageLoader();

        // Needs the extras orderId, status, workPics and workPicsTh, with status parsing as an
        // integer; picture lists arrive '|'-joined.
        Bundle bundle = this.getIntent().getExtras();
        orderId = bundle.getString("orderId");
        status = bundle.getString("status");
        String content = bundle.getString("content");
        workPics = bundle.getString("workPics");
        // An empty string splits into [""], which the check below treats as no pictures from the
        // server.
        String[] picUrlList = workPics.split("\\|");
        String[] thumbUrlList = bundle.getString("workPicsTh").split("\\|");

        if (bundle.getString("isSeller") != null) {
            isSeller = bundle.getString("isSeller");
        }

        // fall back to the pictures saved locally for this order
        if(picUrlList.length==1 && TextUtils.isEmpty(picUrlList[0]) && !TextUtils.isEmpty(app.getImgLists()) && orderId.equals(app.getOrderId()))
        {
            // Used only when the saved order id matches this order; after savePicsLocally stored
            // 'x|y' for it, both pictures come back.
            picUrlList = app.getImgLists().split("\\|");
            thumbUrlList = app.getImgListsThumb().split("\\|");
        }

        picUrls = new ArrayList<String>();
        // Empty pieces are skipped, so 'a||b' gives [a, b].
        for (String url : picUrlList) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            picUrls.add(url);
        }

        thumbUrls = new ArrayList<String>();
        for (String thumbUrl : thumbUrlList) {
            if (TextUtils.isEmpty(thumbUrl)) {
                continue;
            }
            thumbUrls.add(thumbUrl);
        }
        // Only status 0 or 1, or a negative status, gets the trailing add-picture cell; the
        // adapter also receives the status.
        if (Integer.parseInt(status) < 2) {
            thumbUrls.add("default");
        }

        contentEdit = (EditText)findViewById(R.id.tvOrder_ExtendReport_Content);
        if (isSeller.equals("1")) {
            contentEdit.setEnabled(false);
        }
        contentEdit.setText(content);

        RecyclerView picView = (RecyclerView)findViewById(R.id.rvOrder_ExtendReport_Pic);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        picView.setLayoutManager(gridLayoutManager);

        picAdapter = new ReportPicAdapter (this, thumbUrls, Integer.parseInt(status));

        picAdapter.setOnDeleteClickListener(new ReportPicAdapter.PicDeleteListener() {
            @Override
            public void onDeleteClick(View view, int position) {
                // Removes the same index from both lists, which relies on real pictures lining up
                // in both and the "default" cell staying last.
                thumbUrls.remove(position);
                picUrls.remove(position);
                picAdapter.notifyItemRemoved(position);
                // Rebinding from the removed position to the end refreshes the positions that
                // later items report.
                picAdapter.notifyItemRangeChanged(position, picAdapter.getItemCount());
                // Stores the shortened lists, so a reopened screen does not bring the picture
                // back.
                savePicsLocally();
            }
        });
        picAdapter.setOnItemClickListener(new ReportPicAdapter.PicItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The "default" cell starts picking a picture; any other cell opens the full-size
                // picture at the same index in picUrls.
                if (thumbUrls.get(position).equals("default")) {
                    checkStoragePermission();
                } else {
                    String url = picUrls.get(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("picUrl", url);
                    openActivity(ShowBigPicActivity.class, bundle);
                }
            }
        });

        picView.setAdapter(picAdapter);

        ConstraintLayout backPanel = (ConstraintLayout)findViewById(R.id.clOrder_ExtendReport_Back);
        backPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView submitView = (TextView)findViewById(R.id.tvOrder_ExtendReport_Share);
        // Hidden for sellers, matching the disabled text box above.
        if (isSeller.equals("1")) {
            submitView.setVisibility(View.INVISIBLE);
        }
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReport(view);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Index 1 is WRITE_EXTERNAL_STORAGE because of the order used in checkStoragePermission,
        // so the camera result alone does not decide whether the gallery opens.
        if (requestCode == 2) {
            if ((grantResults.length > 1) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                openGallery();
            } else {
                Toast.makeText(this, "您已拒绝读写相册功能！", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }
}
