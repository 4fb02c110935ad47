/*
 * Walks a seller through issuing a product against the stub shop server, then reads the last saved
 * product from the server state to check each field that was sent. It covers a cash-back product
 * saved straight from the first screen, a promotion product that goes on to the requirement set-up
 * screen and is put up at once, and the editing of an existing draft. It also covers the set-up
 * screen's counter, pay style, log-in and unreadable-reply handling, and the class picker when
 * taps come faster than its replies. Screens are chained by taking the intent each one started and
 * opening the next screen from it.
 */
package com.talvovio.tmk.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.MyActivity;
import com.talvovio.tmk.ui.seller.IssueExtendSetupActivity;
import com.talvovio.tmk.ui.seller.IssueProductActivity;
import com.talvovio.tmk.ui.seller.IssueSucessActivity;
import com.talvovio.tmk.ui.seller.SelectClassActivity;
import com.talvovio.tmk.ui.seller.SelectProPicActivity;
import com.talvovio.tmk.ui.seller.SellerProductActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubserver.ShopServer;

/** Job 2: issue a product (发布商品), with its class, pictures and, for a promotion, its requirements. */
public class IssueProductTest extends SellerTest {
    static final String URL = "https://item.taobao.com/item.htm?id=600001";

    /** Clicks the row of a list in the screen once the list shows it. */
    void pick(android.app.Activity a, int list, int position) {
        row(a.findViewById(list), position).performClick();
    }

    /** The product the server saved last. */
    static JSONObject saved() throws Exception {
        // Relies on the newest product being the last element of the products array; with an empty
        // array the index is -1 and getJSONObject throws.
        JSONArray all = new JSONObject(ShopServer.state()).getJSONArray("products");
        return all.getJSONObject(all.length() - 1);
    }

    @Test
    public void aCashBackProductIsIssuedWithItsClassPicturesAndSearchStyle() throws Exception {
        MyActivity my = seller("13900000001", "seller123");
        IssueProductActivity issue = tap(my, R.id.clMy_Issue_Pro, IssueProductActivity.class);
        // Next with no class chosen is refused with a toast before anything else happens.
        issue.findViewById(R.id.btnIssue_Pro_Next).performClick();
        assertEquals("请选择类目！", toast());

        SelectClassActivity cls = tap(issue, R.id.clIssue_Pro_Class, SelectClassActivity.class);
        pick(cls, R.id.rvIssue_Class_Select1, 0);
        pick(cls, R.id.rvIssue_Class_Select2, 0);
        pick(cls, R.id.rvIssue_Class_Select3, 0);
        cls.findViewById(R.id.tvSelect_Class_Ok).performClick();
        back(issue, cls);
        // Position 0 at each of the three levels gives this path, and its last class is saved as
        // ClassId 3 below.
        assertEquals("服装>女装>连衣裙", text(issue, R.id.tvIssue_Pro_Class));

        type(issue.findViewById(R.id.edtIssue_Pro_Url), URL);
        // Typing the link fills the title and price and then starts the picture picker, so waiting
        // for a started activity also waits for the product data.
        waitUntil(() -> shadowOf(issue).peekNextStartedActivity() != null);
        assertEquals("夏季碎花连衣裙", text(issue, R.id.tvIssue_Pro_Title));
        assertEquals("199.00", text(issue, R.id.tvIssue_Pro_Price));
        SelectProPicActivity pics = open(SelectProPicActivity.class, started = next(issue));
        // Main picture position 1 and description positions 0 and 1 give the PicUrl and the
        // bar-joined OtherPic checked below, in picking order.
        pick(pics, R.id.rvSelect_ProPic_Main, 1);
        pick(pics, R.id.rvSelect_ProPic_Desc, 0);
        pick(pics, R.id.rvSelect_ProPic_Desc, 1);
        pics.findViewById(R.id.tvSelect_Ok).performClick();
        back(issue, pics);
        // Once pictures are chosen, the placeholder image hides and the re-pick link shows.
        assertEquals(View.GONE, issue.findViewById(R.id.imgIssue_ProPic_Default).getVisibility());
        assertTrue(shown(issue.getWindow().getDecorView(), R.id.tvIssue_Pro_Banner_Re));

        ((EditText) issue.findViewById(R.id.edtIssue_Pro_Desc)).setText("碎花连衣裙，包邮");
        issue.findViewById(R.id.clIssue_Pro_Style1).performClick();
        // Style 1 relabels the button to create, and here the success screen is started by this
        // form itself rather than by the set-up screen.
        assertEquals("创建", text(issue, R.id.btnIssue_Pro_Next));
        ((EditText) issue.findViewById(R.id.edtIssue_Pro_Reward)).setText("20");
        ((EditText) issue.findViewById(R.id.edtIssue_Pro_Count)).setText("5");
        issue.findViewById(R.id.clIssue_Pro_SStyle1).performClick();
        issue.findViewById(R.id.btnIssue_Pro_Next).performClick();
        // Search style 1 needs a keyword; without one, the create step stops at a toast.
        assertEquals("请输入搜索关键词！", toast());
        ((EditText) issue.findViewById(R.id.edtIssue_Pro_SearchKw)).setText("碎花裙");
        issue.findViewById(R.id.btnIssue_Pro_Next).performClick();
        waitUntil(() -> shadowOf(issue).peekNextStartedActivity() != null);
        IssueSucessActivity done = open(IssueSucessActivity.class, started = next(issue));

        JSONObject p = saved();
        assertEquals("3", p.getString("ClassId"));
        assertEquals(1, p.getInt("ProPushStyle"));
        // Money fields are read as doubles and compared with a 0.001 tolerance.
        assertEquals(20, p.getDouble("RewardBack"), 0.001);
        assertEquals(5, p.getInt("CountBack"));
        assertEquals(1, p.getInt("SearchStyle"));
        assertEquals("碎花裙", p.getString("SearchInfo"));
        assertEquals("https://p.picservice.example/img/s600001-2.png", p.getString("PicUrl"));
        assertEquals("https://p.picservice.example/img/s600001-d1.png|https://p.picservice.example/img/s600001-d2.png", p.getString("OtherPic"));

        // 继续发布: the form is cleared for another product
        done.findViewById(R.id.tvIssue_Success_Add).performClick();
        // The success screen's result comes back to the form, which is cleared: no class, price
        // 0.00, and the button labelled as next again.
        back(issue, done);
        assertEquals("", text(issue, R.id.tvIssue_Pro_Class));
        assertEquals("0.00", text(issue, R.id.tvIssue_Pro_Price));
        assertEquals("下一步", text(issue, R.id.btnIssue_Pro_Next));
    }

    @Test
    public void aPromotionProductGetsItsRequirementsAndIsPutUp() throws Exception {
        IssueProductActivity issue = tap(seller("13900000001", "seller123"), R.id.clMy_Issue_Pro, IssueProductActivity.class);
        issue.findViewById(R.id.clIssue_Pro_Class).performClick();
        // The class picker is bypassed by faking its result: id,name pairs joined by bars, and the
        // last id, 9, is the one saved as ClassId.
        shadowOf(issue).receiveResult(next(issue), 1, new Intent().putExtra("sel", "7,数码|8,手机配件|9,手机壳"));
        type(issue.findViewById(R.id.edtIssue_Pro_Url), URL);
        waitUntil(() -> shadowOf(issue).peekNextStartedActivity() != null);
        // The picture picker's result carries the main and description picture addresses as
        // extras.
        shadowOf(issue).receiveResult(next(issue), 1, new Intent().putExtra("mainPic", "https://p.picservice.example/img/s600001-1.png")
                .putExtra("descPic", "https://p.picservice.example/img/s600001-d1.png"));
        ((EditText) issue.findViewById(R.id.edtIssue_Pro_Desc)).setText("好看的连衣裙");

        // Without style 1 chosen, Next opens the set-up screen instead of saving.
        IssueExtendSetupActivity ext = tap(issue, R.id.btnIssue_Pro_Next, IssueExtendSetupActivity.class);
        RecyclerView gen = ext.findViewById(R.id.rvIssue_Extend_Gen);
        // The requirement list gets its adapter only after the requirements load, so picks made
        // earlier would find no rows.
        waitUntil(() -> gen.getAdapter() != null);
        ext.findViewById(R.id.btnIssue_Pro_Add).performClick();
        assertEquals("请选择推广要求！", toast());
        ext.findViewById(R.id.clIssue_Extend_Style_Gen).performClick();
        pick(ext, R.id.rvIssue_Extend_Gen, 0);
        pick(ext, R.id.rvIssue_Extend_Gen, 2);
        // Positions 0 and 2 show 1.50 per copy and are sent as RequirementList 1|3; position 1
        // alone is sent as 2 in a later test, so each position maps to the id one higher.
        assertEquals("1.50", text(ext, R.id.tvIssue_Extend_Xc));
        ((EditText) ext.findViewById(R.id.edtIssue_Extend_Num)).setText("10");
        // Pay style 0 is sent as RewardCheckStyle 0.
        ext.findViewById(R.id.clIssue_Extend_PayStyle0).performClick();
        ext.findViewById(R.id.btnIssue_Pro_Add).performClick();
        waitUntil(() -> shadowOf(ext).peekNextStartedActivity() != null);
        // started still holds the intent that issue used to open ext. It is kept because the next
        // line overwrites started, and issue's result must be delivered against that request.
        Intent issueStarted = started;
        IssueSucessActivity done = open(IssueSucessActivity.class, started = next(ext));

        JSONObject p = saved();
        assertEquals("9", p.getString("ClassId"));
        assertEquals("1|3", p.getString("RequirementList"));
        assertEquals(1.5, p.getDouble("Reward"), 0.001);
        assertEquals(10, p.getInt("Count"));
        assertEquals(0, p.getInt("RewardCheckStyle"));

        // 立即上架: both issue screens close, the first handing code "1" to its caller
        done.findViewById(R.id.tvIssue_Success_Up).performClick();
        // The success screen's result makes ext finish. ext's own result code and intent are then
        // passed to issue, which finishes with code "1" in its result.
        back(ext, done);
        assertTrue(ext.isFinishing());
        shadowOf(issue).receiveResult(issueStarted, shadowOf(ext).getResultCode(), shadowOf(ext).getResultIntent());
        assertTrue(issue.isFinishing());
        assertEquals("1", shadowOf(issue).getResultIntent().getStringExtra("code"));
    }

    @Test
    public void editingADraftFillsTheFormAndItsWeChatRequirements() throws Exception {
        MyActivity my = seller("13900000001", "seller123");
        // A draft with requirements 4|5, requirement style 1 and a shop contact id is first
        // created through the server, so that the edit path starts from stored data.
        post("AddPro", "&pClassId=4&pUrl=" + URL
                + "&pTitle=wx&pActPrice=99&pDescription=desc-wx&pPicUrls=a.png|b.png&pPicUrl=a.png&pProPushStyle=0&pCount=8"
                + "&pRequirementList=4|5&pRequirementStyle=1&pShopWeixin=wx-shop&pRewardCheckStyle=1");
        SellerProductActivity sp = tap(my, R.id.clMy_ProMgr_Tk, SellerProductActivity.class);
        RecyclerView rv = sp.findViewById(R.id.rvSeller_Product_List);
        IssueProductActivity issue = tap(sp, row(rv, 0).findViewById(R.id.btnSeller_Product_Edit), IssueProductActivity.class);
        assertEquals(URL, text(issue, R.id.edtIssue_Pro_Url));
        assertEquals("desc-wx", text(issue, R.id.edtIssue_Pro_Desc));
        assertEquals(View.GONE, issue.findViewById(R.id.imgIssue_ProPic_Default).getVisibility());
        // The class path for ClassId 4 fills in after a later reply, so it is waited for rather
        // than asserted at once.
        waitUntil(() -> text(issue, R.id.tvIssue_Pro_Class).equals("服装>女装>T恤"));

        IssueExtendSetupActivity ext = tap(issue, R.id.btnIssue_Pro_Next, IssueExtendSetupActivity.class);
        // The set-up screen opens on the style the draft was saved with, and that style's section
        // shows only once its data arrives.
        waitUntil(() -> shown(ext.getWindow().getDecorView(), R.id.clIssue_Extend_Wx));
        assertEquals("8", text(ext, R.id.edtIssue_Extend_Num));
        // The draft's count 8 and requirements 4|5 come back, with a rate of 1.80 per copy.
        assertEquals("1.80", text(ext, R.id.tvIssue_Extend_Xc));
        assertTrue(shown(ext.getWindow().getDecorView(), R.id.clIssue_Extend_Sjwx));
        assertEquals("wx-shop", text(ext, R.id.edtIssue_Extend_Sjwx));
        ((EditText) ext.findViewById(R.id.edtIssue_Extend_Num)).setText("12");
        // Only the count is changed: the saved product keeps its requirements, contact and class,
        // but now has a count of 12.
        ext.findViewById(R.id.btnIssue_Pro_Add).performClick();
        waitUntil(() -> shadowOf(ext).peekNextStartedActivity() != null);

        JSONObject p = saved();
        assertEquals("4|5", p.getString("RequirementList"));
        assertEquals(12, p.getInt("Count"));
        assertEquals("wx-shop", p.getString("ShopWeixin"));
        assertEquals("4", p.getString("ClassId"));
    }

    /** The promotion set-up screen as IssueProductActivity opens it for a new product of class 9. */
    IssueExtendSetupActivity extendSetup() {
        return open(IssueExtendSetupActivity.class, new Intent().putExtra("proId", "").putExtra("classId", "9").putExtra("url", URL)
                .putExtra("title", "t").putExtra("count", "").putExtra("actPrice", "99").putExtra("picUrl", "a.png")
                .putExtra("picUrls", "").putExtra("desc", "d"));
    }

    @Test
    public void theExtendSetupCountsFromAnEmptyFieldAndSendsThePayStyleShown() throws Exception {
        login("13900000001", "seller123");
        IssueExtendSetupActivity ext = extendSetup();
        RecyclerView gen = ext.findViewById(R.id.rvIssue_Extend_Gen);
        waitUntil(() -> gen.getAdapter() != null);
        EditText num = ext.findViewById(R.id.edtIssue_Extend_Num);
        // With the field emptied, the add step is refused with the member-level limit of 0 copies,
        // while the subtract step still yields 1.
        num.setText("");
        ext.findViewById(R.id.tvIssue_Extend_Num_Add).performClick();
        assertEquals("您的会员等级最多只能优化0份!", toast());
        ext.findViewById(R.id.tvIssue_Extend_Num_Les).performClick();
        assertEquals("1", num.getText().toString());

        // it opened in the app style; the general style shows pay style 0 (审核推广报告后发放薪酬), which is sent
        ext.findViewById(R.id.clIssue_Extend_Style_Gen).performClick();
        // The screen opened in the app style. After switching to the general style, position 1
        // alone is sent as requirement 2 with the pay style 0 shown there.
        pick(ext, R.id.rvIssue_Extend_Gen, 1);
        ext.findViewById(R.id.btnIssue_Pro_Add).performClick();
        waitUntil(() -> shadowOf(ext).peekNextStartedActivity() != null);
        assertEquals("2", saved().getString("RequirementList"));
        assertEquals(0, saved().getInt("RewardCheckStyle"));
    }

    @Test
    public void theExtendSetupLoadsAfterLogInAndClosesOnAReplyItCannotRead() throws Exception {
        // An expired token makes the set-up screen's first load end in a log-in request for a
        // result.
        app.saveUser("3", "13900000001", "expired");
        IssueExtendSetupActivity ext = extendSetup();
        waitUntil(() -> shadowOf(ext).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(ext).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), ask.getComponent().getClassName());
        login("13900000001", "seller123");
        // Result code 1 after a fresh log-in makes the screen load again, and the general style
        // then lists three requirements.
        shadowOf(ext).receiveResult(ask, 1, new Intent());
        RecyclerView gen = ext.findViewById(R.id.rvIssue_Extend_Gen);
        waitUntil(() -> gen.getAdapter() != null);
        ext.findViewById(R.id.clIssue_Extend_Style_Gen).performClick();
        assertEquals(3, gen.getAdapter().getItemCount());

        // the picture service answers instead of the shop: a picture, not JSON
        app.setApiBaseUrl("https://p.picservice.example/img/");
        IssueExtendSetupActivity again = extendSetup();
        waitUntil(again::isFinishing);
    }

    @Test
    public void theClassPickerShowsOnlyTheChildrenOfTheLastItemTapped() throws Exception {
        // In each part, the taps land before the replies arrive, and the picker must show only
        // what the latest tap asked for.
        SelectClassActivity cls = open(SelectClassActivity.class);
        RecyclerView rv1 = cls.findViewById(R.id.rvIssue_Class_Select1), rv2 = cls.findViewById(R.id.rvIssue_Class_Select2);
        View clothes = row(rv1, 0), digital = row(rv1, 1);
        // two first-level taps before either reply
        clothes.performClick();
        digital.performClick();
        waitUntil(() -> rv2.getAdapter() != null);
        // The half-second sleep and idle let a late reply for the clothes tap arrive, so an
        // overwrite by a stale reply would show as more than one row.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rv2.getAdapter().getItemCount());
        assertEquals("手机配件", text(row(rv2, 0), R.id.tvSel_Class_Item));

        // a second-level tap, then a first-level one before the third level arrives
        View phoneParts = row(rv2, 0);
        clothes = row(rv1, 0);
        phoneParts.performClick();
        clothes.performClick();
        waitUntil(() -> rv2.getAdapter().getItemCount() == 2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Level three stays hidden, and the second level holds the two children of clothes, so the
        // reply for the phone-parts tap had no effect.
        assertEquals(View.GONE, cls.findViewById(R.id.clIssue_Class_Select3).getVisibility());

        // a tap on the old second level while it reloads
        View menswear = row(rv2, 1);
        digital = row(rv1, 1);
        digital.performClick();
        // menswear belongs to the clothes list that is being replaced, so its tap must not select
        // anything.
        menswear.performClick();
        waitUntil(() -> rv2.getAdapter().getItemCount() == 1);
        cls.findViewById(R.id.tvSelect_Class_Ok).performClick();
        // sel holds only the first level, id 7 with its name, so the menswear tap was ignored.
        assertEquals("7,数码", shadowOf(cls).getResultIntent().getStringExtra("sel"));
    }
}
