/*
 * Lets the user take or pick a picture, crops it to a square and sets it as the user's head
 * picture on the server. A click on a source option runs the permission checks. The camera or
 * gallery result then goes to the crop activity, and ImageUtils compresses and saves the crop
 * output. From there, resultHandler messages 4, 5 and 6 each start one ServerRequestTask: upload
 * the file, register the uploaded URL, then post it with the user token. On the last success the
 * URL goes back to the caller as the "path" extra with result 1, and the activity finishes.
 */
package com.talvovio.tmk.custom;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovio.tmk.MyPublic;
import com.talvovio.tmk.R;
import com.talvovio.tmk.codec.FileUploader;
import com.talvovio.tmk.codec.FlagStore;
import com.talvovio.tmk.codec.TextUtil;

import org.json.JSONObject;

public class SelectPicActivity extends Activity {
    /**
     * Holds the local path of the compressed copy until message 6 replaces it with the uploaded
     * picture URL; mode 0 uploads whatever it holds at that moment.
     */
    private String picPath;
    /**
     * Kept between the click and the permission callbacks, so that a grant resumes with the same
     * source.
     */
    private int sourceType = 0;
    private Handler resultHandler;
    /**
     * Task of the current server step; it is set at each handler step and cleared when a response
     * arrives or the task is cancelled.
     */
    private ServerRequestTask currentTask;
    private Intent callerIntent;
    private MyPublic app;
    /**
     * MediaStore row the camera writes into, later replaced by the crop result's URI; the rows it
     * names are deleted once the picture has been copied.
     */
    private Uri photoUri;
    private TextView takePhotoView;
    private TextView pickPhotoView;
    private TextView cancelView;
    private static String uploadUrl = "http://p.picservice.example/service?Action=UpLoadPic";

    class SourceClickListener implements View.OnClickListener {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvSelect_By_Tack:
                    sourceType = 0;
                    chooseSource(sourceType);
                    break;
                case R.id.tvSelect_By_Pick:
                    sourceType = 1;
                    chooseSource(sourceType);
                    break;
                case R.id.tvSelect_Pic_Cancel:
                    finish();
                    break;
            }
        }
    }

    // sourceType 0 takes a photo with the camera, 1 picks one from the gallery
    private void chooseSource(int sourceType) {
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // the user chose not to be asked again. The stored flag keeps the rationale value from the
        // previous request, so a true flag with a false rationale now means a new request would
        // show no prompt, and the dialog (request 8) is shown instead.
        if (sourceType == 0 && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (FlagStore.getInstance(this, "Tmk_Camera").isFlag() && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("msg", "使用拍照故障");
                intent.putExtra("hint", "需要开启拍照权限才可以使用拍照功能");
                startActivityForResult(intent, 8);
            } else {
                FlagStore.getInstance(this, "Tmk_Camera").setFlag(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA));
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 7);
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (FlagStore.getInstance(this, "Tmk_Storage").isFlag() && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("msg", "使用拍照故障");
                intent.putExtra("hint", "需要开启读写数据权限才可以使用拍照功能");
                startActivityForResult(intent, 8);
            } else {
                FlagStore.getInstance(this, "Tmk_Storage").setFlag(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
            }
        } else {
            if (sourceType == 0)
                takePhoto();
            else
                pickPhoto();
        }
    }

    private void bindViews() {
        takePhotoView = (TextView) findViewById(R.id.tvSelect_By_Tack);
        takePhotoView.setOnClickListener(new SourceClickListener());
        pickPhotoView = (TextView) findViewById(R.id.tvSelect_By_Pick);
        pickPhotoView.setOnClickListener(new SourceClickListener());
        cancelView = (TextView) findViewById(R.id.tvSelect_Pic_Cancel);
        cancelView.setOnClickListener(new SourceClickListener());
        callerIntent = this.getIntent();
    }

    private void takePhoto() {
        // The camera is told to write into a new empty MediaStore image row rather than return
        // data in the result; if no app handles the capture intent, nothing happens.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            if (intent.resolveActivity(getPackageManager()) != null) {
                ContentValues v = new ContentValues();
                try {
                    photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        } else
            Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
    }

    private void pickPhoto() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            Toast.makeText(this, "打开相册出错了！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for a 1:1 crop scaled to 200x200; the result comes back as request 3.
     */
    public void cropPhoto(Uri uri) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", true);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 200);
            intent.putExtra("outputY", 200);
            intent.putExtra("return -data", true);
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            Toast.makeText(this, "打开裁剪出错了！", Toast.LENGTH_LONG).show();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 camera, 2 gallery, 3 crop, 7 returning from the app settings screen, 8
        // the permission dialog.
        switch (requestCode) {
            case 1:
                if (photoUri != null && resultCode == RESULT_OK) {
                    cropPhoto(photoUri);
                }
                break;
            case 2:
                if (data != null) {
                    cropPhoto(data.getData());
                }
                break;
            case 3:
                if (data != null) {
                    // The row created for the camera is removed before photoUri is overwritten
                    // with the crop result, so it is not left behind.
                    if (photoUri != null) {
                        getContentResolver().delete(photoUri, null, null);
                    }
                    photoUri = data.getData();
                    String[] projection = {MediaStore.Images.Media.DATA};
                    // The DATA column gives the file path of the cropped image, and ImageUtils
                    // needs a path, not a URI.
                    Cursor cursor = getContentResolver().query(photoUri, projection, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                        cursor.moveToFirst();
                        picPath = ImageUtils.compressAndSave(cursor.getString(columnIndex));
                        getContentResolver().delete(photoUri, null, null);
                        cursor.close();
                        // The upload is started through the handler rather than here; message 4
                        // begins the chain of server steps.
                        Message sendMeg = resultHandler.obtainMessage();
                        sendMeg.what = 4;
                        resultHandler.sendMessage(sendMeg);
                    } else {
                        Toast.makeText(this, "裁图出错了！", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 7:
                // Coming back from settings with result 1 re-runs the checks, which now pass if
                // the user granted the permission there.
                if (resultCode == 1) {
                    chooseSource(sourceType);
                }
                break;
            case 8:
                // the dialog asked the user to grant the permission in the app settings
                if (resultCode == 1) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, 7);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pic);
        // Stretches the window to full width and pins it to the bottom of the screen.
        WindowManager.LayoutParams windowParams = this.getWindow().getAttributes();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.gravity = Gravity.BOTTOM;
        this.getWindow().setAttributes(windowParams);
        app = (MyPublic) getApplication();
        bindViews();
        // 4: upload the cropped picture, 5: apply it as head picture, 6: save it for the user
        resultHandler = new Handler() {
            public void handleMessage(Message msg) {
                String url;
                switch (msg.what) {
                    case 4:
                        url = uploadUrl + "&pSoft=1";
                        currentTask = new ServerRequestTask(url, "", 0);
                        currentTask.execute((Void) null);
                        break;
                    case 5:
                        if (photoUri != null) {
                            getContentResolver().delete(photoUri, null, null);
                            photoUri = null;
                        }
                        // msg.obj is the Info string of a successful upload response, used as the
                        // picture URL; the crop region sent covers the full 200x200 image.
                        String picUrl = msg.obj.toString();
                        url = "http://p.picservice.example/service?Action=UserEditHeadPic&pPicUrl=" + TextUtil.encodeUrl(picUrl) + "&pX=0&pY=0&pW=200&pH=200";
                        currentTask = new ServerRequestTask(url, "", 1);
                        currentTask.execute((Void) null);
                        break;
                    case 6:
                        picUrl = msg.obj.toString();
                        // From here picPath holds the server URL, not the local file, which
                        // clearCache already removed after the upload response.
                        picPath = picUrl;
                        url = "getdatauser?action=UserEditHeadPic";
                        // The posted data starts with an ampersand and carries the user token and
                        // the picture URL, each URL-encoded.
                        String postdata = "&token=" + TextUtil.encodeUrl(app.getUserToken()) + "&pPicUrl=" + TextUtil.encodeUrl(picPath);
                        currentTask = new ServerRequestTask(url, postdata, 2);
                        currentTask.execute((Void) null);
                        break;
                }
            }
        };
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 7) {
            // Request 7 asked for the camera only, so its single result is at index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                Toast.makeText(this, "您已拒绝使用拍照功能！", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 9) {
            // request 9 asks for the camera and storage; storage (the second) is the one it needs
            if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (sourceType == 0) takePhoto(); else pickPhoto();
            } else {
                Toast.makeText(this, "您已拒绝读写相册功能！", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // mode 0 uploads the picture file, 1 sends a GET request, 2 posts the given data
    private class ServerRequestTask extends AsyncTask<Void,Void,String> {
        private final String url;
        private final String postData;
        private final int mode;

        ServerRequestTask(String url, String postData, int mode) {
            this.url = url;
            this.postData = postData;
            this.mode = mode;
        }

        /**
         * Runs on the background thread; each mode returns the raw response text from the helper
         * it calls.
         */
        protected String requestServer(Void... params) {
            String responseString;
            if (mode == 0) {
                responseString = FileUploader.upload(picPath, url);
            } else if (mode == 1) {
                responseString = app.httpGet(url);
            } else {
                responseString = app.postRequest(url, postData);
            }
            return responseString;
        }

        protected void handleResponse(String result) {
            // Cleared first, so that the handler messages sent below can start the next step.
            currentTask = null;
            try {
                // The response must be JSON with an integer Code and a string Info; Code 1 means
                // success, and Info carries the URL or the error text. Any parse error or missing
                // key is caught and ignored, which leaves the activity open with no message.
                JSONObject jo = new JSONObject(result);
                int code = jo.getInt("Code");
                String info = jo.getString("Info");
                if(mode == 0) {
                    if (code == 1) {
                        Message sendMeg = resultHandler.obtainMessage();
                        sendMeg.what = 5;
                        sendMeg.obj = info;
                        resultHandler.sendMessage(sendMeg);
                    } else {
                        Toast.makeText(SelectPicActivity.this, info, Toast.LENGTH_LONG).show();
                    }
                    // Runs after every upload response, so the saved copy is removed whether or
                    // not the upload succeeded.
                    ImageUtils.clearCache();
                } else if (mode == 1) {
                    // A failed mode 1 or mode 2 response shows nothing and leaves the activity
                    // open.
                    if (code == 1) {
                        Message sendMeg = resultHandler.obtainMessage();
                        sendMeg.what = 6;
                        sendMeg.obj = info;
                        resultHandler.sendMessage(sendMeg);
                    }
                } else {
                    if(code == 1){
                        // Updates the cached user picture and returns the same URL to the caller.
                        app.user.userPicUrl = info;
                        callerIntent.putExtra("path", info);
                        setResult(1, callerIntent);
                        finish();
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return requestServer(params);
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so that a cancelled task is no longer held as the current one.
            currentTask = null;
        }

        @Override
        protected void onPostExecute(final String result) {
            handleResponse(result);
        }
    }
}
