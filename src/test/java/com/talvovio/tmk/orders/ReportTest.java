/*
 * Walks the promotion report for a Tk order: text and picture checks, gallery picks after the
 * permission result, a draft that is kept when the screen is reopened, the large-picture viewer,
 * deletion, and submission. Gallery picks are simulated by writing a solid-colour PNG to the cache
 * dir and handing its file Uri back as the pick result. The submitted content and picture list are
 * then checked on the server order, and the workPics extra is checked on the order screen's next
 * report intent.
 */
package com.talvovio.tmk.orders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ui.ShowBigPicActivity;
import com.talvovio.tmk.ui.order.ExtendReportActivity;
import com.talvovio.tmk.ui.order.OrderActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Issue 6 job 5: the promotion report (ExtendReportActivity, ShowBigPicActivity). */
public class ReportTest extends BuyerTest {
    /** Picks a PNG written here from the gallery the report screen opened. */
    private void pickFromGallery(ExtendReportActivity r, int color) throws Exception {
        // The last activity started for a result must be the gallery pick.
        ShadowActivity.IntentForResult pick = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // The file name includes the colour value, so the blue and green picks write separate
        // files.
        File f = new File(app.getCacheDir(), "shot" + color + ".png");
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        // RESULT_OK with the file Uri as data stands in for the user choosing that picture.
        shadowOf(r).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test
    public void picturesFromTheGalleryAreUploadedKeptAsDraftShownBigAndTheReportSubmitted() throws Exception {
        login("13800000001", "buyer123");
        buyer("OrderTkAdd", "&pProId=103");
        OrderActivity a = open(OrderActivity.class);
        RecyclerView list = orders(a, 1);
        click(row(list, 0), R.id.btnUC_Order_Rec_Tgbg);
        Intent toReport = shadowOf(a).getNextStartedActivityForResult().intent;
        // Each report screen gets its own copy of the intent that the order screen started.
        ExtendReportActivity r = open(ExtendReportActivity.class, new Intent(toReport));
        RecyclerView pics = r.findViewById(R.id.rvOrder_ExtendReport_Pic);
        // Text is checked before pictures: first the missing-text toast, then, once text is set,
        // the missing-picture toast.
        r.findViewById(R.id.tvOrder_ExtendReport_Share).performClick();
        assertEquals("请输入报告文字！", ShadowToast.getTextOfLatestToast());
        ((EditText) r.findViewById(R.id.tvOrder_ExtendReport_Content)).setText("已添加商家微信");
        r.findViewById(R.id.tvOrder_ExtendReport_Share).performClick();
        assertEquals("请上传完成报告图！", ShadowToast.getTextOfLatestToast());

        // Row 0 is the add slot. Tapping it requests permissions, with storage as the second one.
        row(pics, 0).itemView.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(r).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 2 is answered with camera denied and storage granted, which is enough to
        // open the gallery.
        r.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        pickFromGallery(r, Color.BLUE);
        // One picture plus the add slot makes 2 rows, and the add slot moves to row 1.
        waitUntil(() -> pics.getAdapter().getItemCount() == 2);
        row(pics, 1).itemView.performClick();
        pickFromGallery(r, Color.GREEN);
        waitUntil(() -> pics.getAdapter().getItemCount() == 3);

        // Reopening the report for the same order shows both pictures plus the add slot, so the
        // draft was kept.
        ExtendReportActivity again = open(ExtendReportActivity.class, new Intent(toReport));
        RecyclerView kept = again.findViewById(R.id.rvOrder_ExtendReport_Pic);
        assertEquals(3, kept.getAdapter().getItemCount());
        row(kept, 1).itemView.performClick();
        // Tapping row 1 opens the viewer with that picture's URL, and the viewer shows it as its
        // only page.
        Intent big = next(again);
        String second = big.getStringExtra("picUrl"); // the tapped picture, shown alone
        ShowBigPicActivity viewer = open(ShowBigPicActivity.class, big);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.vpShow_Big_Pic)).getAdapter().getCount());

        // Deleting the first picture leaves 2 rows, and the stored image list is just the second
        // picture's URL.
        click(row(kept, 0), R.id.imgOrder_ExtendReport_Pic_Del);
        assertEquals(2, kept.getAdapter().getItemCount());
        assertEquals(second, app.getImgLists());
        ((EditText) again.findViewById(R.id.tvOrder_ExtendReport_Content)).setText("已添加商家微信，截图见附件");
        again.findViewById(R.id.tvOrder_ExtendReport_Share).performClick();
        // With text and one picture present, submitting finishes the screen with result code 1 and
        // clears the stored thumbnails.
        waitUntil(again::isFinishing);
        assertEquals(1, shadowOf(again).getResultCode());
        assertEquals("", app.getImgListsThumb());
        JSONObject o = order("103");
        assertEquals("已添加商家微信，截图见附件", o.getString("WorkContent"));
        // The server order now holds the new text and only the remaining picture.
        assertEquals(second, o.getString("WorkPics"));

        // Once the result reaches the order screen, the report button passes the saved pictures
        // back as workPics.
        shadowOf(a).receiveResult(toReport, 1, shadowOf(again).getResultIntent());
        click(row(list, 0), R.id.btnUC_Order_Rec_Tgbg);
        assertEquals(second, shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("workPics"));
    }
}
