/*
 * Edits the buyer's profile in PersionInfoActivity, checking each value on screen, on the server
 * and on a later visit. The nick and QQ are edited through InputDialogActivity, the birthday
 * through SelectDateActivity and the sex through SelectDlgActivity. The head picture runs
 * SelectPicActivity through a source intent and a crop intent, whose results the test hands back
 * by hand. Media answers the media queries of that flow with a generated PNG file. The last test
 * drives the permission reply directly to show the gallery opens with storage granted and the
 * camera refused.
 */
package com.talvovio.tmk.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.DatePicker;

import com.talvovio.tmk.R;
import com.talvovio.tmk.custom.InputDialogActivity;
import com.talvovio.tmk.custom.SelectDateActivity;
import com.talvovio.tmk.custom.SelectDlgActivity;
import com.talvovio.tmk.custom.SelectPicActivity;
import com.talvovio.tmk.ui.MyActivity;
import com.talvovio.tmk.ui.uc.PersionInfoActivity;
import com.talvovio.tmk.ui.uc.SettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Job 2: the profile (PersionInfoActivity) reached through 我的 → settings → the user row. */
public class ProfileTest extends UcTest {
    /**
     * Each call logs in and walks the whole path again, so a second call sees the profile afresh.
     */
    PersionInfoActivity profile() throws Exception {
        MyActivity my = my("13800000001", "buyer123");
        SettingsActivity settings = tap(my, R.id.imgMy_Setup, SettingsActivity.class);
        return tap(settings, R.id.clSetup_User, PersionInfoActivity.class);
    }

    @Test
    public void nickQqBirthdayAndSexAreChangedThroughTheirDialogs() throws Exception {
        PersionInfoActivity info = profile();
        assertEquals("买家小王", text(info, R.id.tvPerInfo_Nick));
        assertEquals("1990-01-01", text(info, R.id.tvPerInfo_Bir));

        InputDialogActivity nick = tap(info, R.id.clPerInfo_UserNick, InputDialogActivity.class);
        // The nick editor starts out filled with the current nick.
        assertEquals("买家小王", text(nick, R.id.edtDlg_Input));
        type(nick, "小王 2号");
        back(info, nick);
        waitUntil(() -> text(info, R.id.tvPerInfo_Nick).equals("小王 2号"));
        assertEquals("修改成功！", toast());

        InputDialogActivity qq = tap(info, R.id.clPerInfo_Qq_Bg, InputDialogActivity.class);
        type(qq, "12345678");
        back(info, qq);
        waitUntil(() -> text(info, R.id.tvPerInfo_Qq).equals("12345678"));

        SelectDateActivity born = tap(info, R.id.clPerInfo_Born_Bg, SelectDateActivity.class);
        ((DatePicker) born.findViewById(R.id.dpDlg_Date)).updateDate(1995, 5, 15);
        born.findViewById(R.id.btnDlg_Ok).performClick();
        back(info, born);
        waitUntil(() -> text(info, R.id.tvPerInfo_Bir).equals("1995-06-15"));

        SelectDlgActivity sex = tap(info, R.id.clPerInfo_Sex_Bg, SelectDlgActivity.class);
        pick(sex, "女");
        back(info, sex);
        waitUntil(() -> text(info, R.id.tvPerInfo_Sex).equals("女"));

        JSONObject u = user("1");
        assertEquals("小王 2号", u.getString("UserNick"));
        assertEquals("12345678", u.getString("UserQQ"));
        // Only the date prefix is compared, since the stored birthday may carry more after the
        // date.
        assertTrue(u.getString("UserBorn"), u.getString("UserBorn").startsWith("1995-06-15"));
        assertEquals("女", u.getString("UserSex"));

        // the next visit shows the new values, read again by the my page
        PersionInfoActivity again = profile();
        assertEquals("1995-06-15", text(again, R.id.tvPerInfo_Bir));
        assertEquals("女", text(again, R.id.tvPerInfo_Sex));
    }

    @Test
    public void theQqEditorStartsFromTheStoredNumberNotTheMaskedLabel() throws Exception {
        login("13800000001", "buyer123");
        // Sets the QQ number through the API before the profile opens, so the label comes up
        // masked.
        app.postRequest("getdatauser?action=UserEditQq&", "token=" + app.getUserToken() + "&pUserQq=12345678");
        PersionInfoActivity info = profile();
        // The 8-digit number shows only its last three digits, behind five stars.
        assertEquals("*****678", text(info, R.id.tvPerInfo_Qq));
        InputDialogActivity qq = tap(info, R.id.clPerInfo_Qq_Bg, InputDialogActivity.class);
        assertEquals("12345678", text(qq, R.id.edtDlg_Input));
        // Pressing OK on the unchanged, prefilled number still saves it, reports success and
        // leaves the server at 12345678.
        qq.findViewById(R.id.btnDlg_Ok).performClick();
        back(info, qq);
        waitUntil(() -> "修改成功！".equals(toast()));
        assertEquals("12345678", user("1").getString("UserQQ"));

        // after a change it starts from the new number
        qq = tap(info, R.id.clPerInfo_Qq_Bg, InputDialogActivity.class);
        type(qq, "87654321");
        back(info, qq);
        waitUntil(() -> text(info, R.id.tvPerInfo_Qq).equals("87654321"));
        qq = tap(info, R.id.clPerInfo_Qq_Bg, InputDialogActivity.class);
        assertEquals("87654321", text(qq, R.id.edtDlg_Input));
    }

    /** A picture library: the photo the camera or the gallery hands back, as a file with its path in DATA. */
    public static class Media extends ContentProvider {
        /**
         * The file whose path every query returns; changeHeadPicture writes it before each run.
         */
        static File photo;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI and selection and always returns one row whose DATA column holds the
         * photo's path, so both the source's and the crop's URIs resolve to the same file.
         */
        @Override public Cursor query(Uri uri, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{photo.getPath()});
            return c;
        }
        /**
         * Insert answers with the given URI plus "7"; delete reports one row removed and update
         * none.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return Uri.withAppendedPath(uri, "7"); }
        @Override public int delete(Uri uri, String s, String[] a) { return 1; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return "image/png"; }
    }

    /** Chooses the source in SelectPicActivity, then hands back the source's and the crop's results. */
    String changeHeadPicture(int source) throws Exception {
        // Writes a 300x300 PNG into the cache directory for Media to hand out.
        Media.photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(Media.photo)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        // Grants camera and storage in advance, so tapping a source goes straight on to the source
        // intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PersionInfoActivity info = profile();
        // The previous picture URL, which the upload must replace.
        String before = app.user.userPicUrl;
        SelectPicActivity pic = tap(info, R.id.clPerInfo_Head, SelectPicActivity.class);
        pic.findViewById(source).performClick();
        Intent chooser = next(pic);
        // -1 is Activity.RESULT_OK: the source hands back image 5, after which a crop intent must
        // be started; the crop hands back image 6.
        shadowOf(pic).receiveResult(chooser, -1, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        Intent crop = next(pic);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(pic).receiveResult(crop, -1, new Intent().setData(Uri.parse("content://media/external/images/media/6")));
        waitUntil(pic::isFinishing);
        back(info, pic);
        // The "path" extra of the result intent is the uploaded picture, and it must be the same
        // on the server and in app.user.
        String path = shadowOf(pic).getResultIntent().getStringExtra("path");
        assertNotEquals(before, path);
        assertEquals(path, user("1").getString("UserPicUrl"));
        assertEquals(path, app.user.userPicUrl);
        // Returns the action of the source intent, so each test checks which source was used.
        return chooser.getAction();
    }

    @Test
    public void headPictureFromTheGalleryIsUploadedAndBecomesTheUsersPicture() throws Exception {
        assertEquals(Intent.ACTION_PICK, changeHeadPicture(R.id.tvSelect_By_Pick));
    }

    @Test
    public void headPictureFromTheCameraIsUploadedAndBecomesTheUsersPicture() throws Exception {
        // The camera path needs mounted external storage and an activity that resolves
        // ACTION_IMAGE_CAPTURE, which the ResolveInfo supplies.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, changeHeadPicture(R.id.tvSelect_By_Tack));
    }

    @Test
    public void theGalleryOpensOnceStorageIsGrantedThoughTheCameraIsRefused() {
        // No permissions are granted here, so tapping the gallery source requests them with
        // request code 9.
        SelectPicActivity pic = open(SelectPicActivity.class);
        pic.findViewById(R.id.tvSelect_By_Pick).performClick();
        assertEquals(9, shadowOf(pic).getLastRequestedPermission().requestCode);
        // With the camera denied but storage granted, the gallery pick must still start.
        pic.onRequestPermissionsResult(9, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, next(pic).getAction());
    }
}
