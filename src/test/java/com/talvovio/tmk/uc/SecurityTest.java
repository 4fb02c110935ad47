/*
 * Drives the rows of SettingsActivity: password, email, phone and security questions. The tests
 * check each status line and the stored user on the stub server. Verification codes are read from
 * ShopServer.lastCode, and answers to the buyer's security questions come from ANSWERS. The choose
 * helper keeps tapping a question slot until the question list has arrived, and the last test
 * shows the slots open nothing before the list has come or after its load has failed.
 */
package com.talvovio.tmk.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.custom.InputDialogActivity;
import com.talvovio.tmk.custom.SelectDlgActivity;
import com.talvovio.tmk.ui.uc.BindEmailActivity;
import com.talvovio.tmk.ui.uc.BindPhoneActivity;
import com.talvovio.tmk.ui.uc.BindQuestionActivity;
import com.talvovio.tmk.ui.uc.DelQuePhoneCodeActivity;
import com.talvovio.tmk.ui.uc.EditPwdActivity;
import com.talvovio.tmk.ui.uc.SettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import stubserver.ShopServer;

/** Job 3: settings and security (SettingsActivity and the screens its rows open). */
public class SecurityTest extends UcTest {
    /**
     * Answers to the buyer's three stored questions, keyed by the question text that the dialog
     * shows as its hint; MoneyTest uses it as well.
     */
    static final Map<String, String> ANSWERS = Map.of("您的出生地是？", "北京", "您母亲的姓名是？", "李梅", "您最喜欢的颜色是？", "蓝色");

    SettingsActivity settings() throws Exception {
        return tap(my("13800000001", "buyer123"), R.id.imgMy_Setup, SettingsActivity.class);
    }

    @Test
    public void passwordEmailAndPhoneAreChangedAndTheirStatusLinesFollow() throws Exception {
        SettingsActivity settings = settings();
        assertEquals("未绑定", text(settings, R.id.tvSetup_Email_Status));

        EditPwdActivity pwd = tap(settings, R.id.clSetup_UserPwd_Bg, EditPwdActivity.class);
        ((TextView) pwd.findViewById(R.id.edtUC_EditPwd_OldPwd)).setText("buyer123");
        ((TextView) pwd.findViewById(R.id.edtUC_EditPwd_NewPwd)).setText("newpass1");
        ((TextView) pwd.findViewById(R.id.edtUC_EditPwd_RePwd)).setText("newpass1");
        pwd.findViewById(R.id.btnUC_EditPwd_Ok).performClick();
        waitUntil(pwd::isFinishing);
        back(settings, pwd);
        // The password status reads as set, and the server now holds newpass1.
        assertEquals("已设置", text(settings, R.id.tvSetup_Pwd_Status));
        assertEquals("newpass1", user("1").getString("Pass"));

        BindEmailActivity email = tap(settings, R.id.clSetup_Email_Bg, BindEmailActivity.class);
        ((TextView) email.findViewById(R.id.edtUC_BindEmail_New)).setText("wang@mail.example");
        email.findViewById(R.id.btnUC_BindEmail_Send).performClick();
        // The send button going disabled is the sign that the code request has been answered,
        // after which lastCode holds the code.
        waitUntil(() -> !email.findViewById(R.id.btnUC_BindEmail_Send).isEnabled());
        ((TextView) email.findViewById(R.id.edtUC_BindEmail_Code)).setText(ShopServer.lastCode("wang@mail.example"));
        email.findViewById(R.id.btnUC_BindEmail).performClick();
        waitUntil(email::isFinishing);
        back(settings, email);
        assertEquals("*****mail.example", text(settings, R.id.tvSetup_Email_Status));

        // changing the phone asks one of the security questions first
        InputDialogActivity ask = tap(settings, R.id.clSetup_Phone_Bg, InputDialogActivity.class);
        type(ask, ANSWERS.get(text(ask, R.id.tvDlg_Hint)));
        back(settings, ask);
        BindPhoneActivity phone = openNext(settings, BindPhoneActivity.class);
        // The back label of the bind screen names the settings screen it came from.
        assertEquals("设置", text(phone, R.id.tvUC_BindPhone_Back));
        ((TextView) phone.findViewById(R.id.edtUC_BindPhone_New)).setText("13700000009");
        phone.findViewById(R.id.btnUC_BindPhone_Send).performClick();
        waitUntil(() -> !phone.findViewById(R.id.btnUC_BindPhone_Send).isEnabled());
        ((TextView) phone.findViewById(R.id.edtUC_BindPhone_Code)).setText(ShopServer.lastCode("13700000009"));
        phone.findViewById(R.id.btnUC_BindPhone).performClick();
        waitUntil(phone::isFinishing);
        back(settings, phone);
        // The 11-digit number shows its first four and last four digits around three stars.
        assertEquals("1370***0009", text(settings, R.id.tvSetup_Phone_Status));

        JSONObject u = user("1");
        assertEquals("wang@mail.example", u.getString("UserEmail"));
        // IsLockEmail becomes 1 once the email is bound.
        assertEquals(1, u.getInt("IsLockEmail"));
        assertEquals("13700000009", u.getString("UserPhone"));
    }

    /** Picks a question for a slot once the list has come from the server. */
    void choose(BindQuestionActivity bind, int slot, String question) {
        // Taps again at each check until a dialog has been started, because taps made before the
        // list has arrived start nothing.
        waitUntil(() -> { bind.findViewById(slot).performClick(); return shadowOf(bind).peekNextStartedActivity() != null; });
        SelectDlgActivity dlg = openNext(bind, SelectDlgActivity.class);
        pick(dlg, question);
        back(bind, dlg);
    }

    @Test
    public void questionsAreRemovedWithAPhoneCodeThenSetAgainWithoutARepeat() throws Exception {
        SettingsActivity settings = settings();
        // The buyer starts with security questions set.
        assertEquals("已设置", text(settings, R.id.tvSetup_Que_Status));
        DelQuePhoneCodeActivity del = tap(settings, R.id.clSetup_Que_Bg, DelQuePhoneCodeActivity.class);
        // The buyer's phone is shown masked as 1380***0001.
        assertEquals("1380***0001", text(del, R.id.tvUC_DelQue_Phone));
        del.findViewById(R.id.btnUC_DelQue_Send).performClick();
        waitUntil(() -> !del.findViewById(R.id.btnUC_DelQue_Send).isEnabled());
        ((TextView) del.findViewById(R.id.tvUC_DelQue_Code)).setText(ShopServer.lastCode("13800000001"));
        // Removal with the phone code opens a confirmation dialog, which asks for new questions
        // straight away.
        del.findViewById(R.id.btnUC_Del_Que).performClick();
        DialogActivity done = openNext(del, DialogActivity.class);
        assertEquals("解除成功，请立即重新设置", text(done, R.id.tvDlg_Hint));
        done.findViewById(R.id.btnDlg_Ok).performClick();
        back(del, done);
        back(settings, del);
        assertEquals("未设置", text(settings, R.id.tvSetup_Que_Status));
        assertEquals(0, user("1").getInt("IsLockQuestion"));

        // "设置" goes straight on to new questions; meanwhile the phone row asks for them first
        BindQuestionActivity bind = openNext(settings, BindQuestionActivity.class);
        settings.findViewById(R.id.clSetup_Phone_Bg).performClick();
        assertEquals("请设置安全问答后再进行！", toast());
        choose(bind, R.id.clUC_Que1_Bg, "您小学的校名是？");
        // Choosing the slot 1 question again for slot 2 is refused, and slot 2 goes back to its
        // prompt.
        choose(bind, R.id.clUC_Que2_Bg, "您小学的校名是？");
        assertEquals("问题不能重复，请重新选择！", toast());
        assertEquals("请选择问题 〉", text(bind, R.id.tvUC_Que2));
        choose(bind, R.id.clUC_Que2_Bg, "您的第一个宠物叫什么？");
        choose(bind, R.id.clUC_Que3_Bg, "您最喜欢的电影是？");
        ((TextView) bind.findViewById(R.id.edtUC_Que_Answer1)).setText("实验小学");
        ((TextView) bind.findViewById(R.id.edtUC_Que_Answer2)).setText("旺财");
        ((TextView) bind.findViewById(R.id.edtUC_Que_Answer3)).setText("英雄");
        bind.findViewById(R.id.btnUC_Que_Save).performClick();
        waitUntil(bind::isFinishing);
        back(settings, bind);
        assertEquals("已设置", text(settings, R.id.tvSetup_Que_Status));
        JSONObject u = user("1");
        // The questions are stored joined by "|" in slot order.
        assertEquals("您小学的校名是？|您的第一个宠物叫什么？|您最喜欢的电影是？", u.getString("Question"));
        assertTrue(u.getJSONArray("Answers").toString().contains("旺财"));
    }

    @Test
    public void questionSlotsOpenNothingBeforeTheListHasComeOrWhenItFailed() throws Exception {
        login("13800000001", "buyer123");
        // Port 1 on localhost cannot be reached, so loading the question list fails.
        app.setApiBaseUrl("https://localhost:1/app/");
        BindQuestionActivity bind = open(BindQuestionActivity.class);
        // The first tap comes before the list could have arrived.
        bind.findViewById(R.id.clUC_Que1_Bg).performClick();
        waitUntil(() -> ReflectionHelpers.getField(bind, "questionTitles") != null);
        // After questionTitles has been set, taps on all three slots must still start nothing.
        for (int slot : new int[]{R.id.clUC_Que1_Bg, R.id.clUC_Que2_Bg, R.id.clUC_Que3_Bg})
            bind.findViewById(slot).performClick();
        assertNull(next(bind));
    }
}
