/*
 * Drives the money screens of the user centre through Robolectric against the stub shop server.
 * Each test checks what the screens show, and also what the server state and app.user hold
 * afterwards. Most tests log in as the buyer, who has a balance of 100, or as the seller, who has
 * 1000, and reach BalanceActivity from the my page. The withdraw and withdrawals helpers create a
 * withdrawal, the first through the UI and the second straight through app.postRequest. Several
 * tests pin down timing cases: a double tap on top-up, a tap on a stale row during a pull, a
 * failed pull followed by a good one, and a recycled row bound to another withdrawal.
 */
package com.talvovio.tmk.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.custom.DialogActivity;
import com.talvovio.tmk.custom.InputDialogActivity;
import com.talvovio.tmk.libs.PullRefreshLayout;
import com.talvovio.tmk.ui.LoginActivity;
import com.talvovio.tmk.ui.uc.AccountRecordActivity;
import com.talvovio.tmk.ui.uc.AddMoneyActivity;
import com.talvovio.tmk.ui.uc.BalanceActivity;
import com.talvovio.tmk.ui.uc.BindAlipayActivity;
import com.talvovio.tmk.ui.uc.WithdrawActivity;
import com.talvovio.tmk.ui.uc.WithdrawRecordActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.ShopServer;

/** Job 4: money — balance, top-up, Alipay, withdrawals and their records, account records. */
public class MoneyTest extends UcTest {
    /**
     * Text colour the tests expect on the selected status tab of the withdrawal records;
     * unselected tabs are expected in 0xFF4E4E4E.
     */
    static final int ORANGE = 0xFFFE7700;

    /**
     * Opens the withdraw screen from the balance screen, checks that it offers the buyer's
     * starting 100.0 and submits sum; the caller asserts the outcome, because a valid sum finishes
     * the screen and an excessive one leaves it open.
     */
    WithdrawActivity withdraw(BalanceActivity balance, String sum) {
        WithdrawActivity w = tap(balance, R.id.clUC_Balance_Tx, WithdrawActivity.class);
        assertEquals("100.0元", text(w, R.id.tvUC_Withdraw_Left));
        ((TextView) w.findViewById(R.id.edtUC_Withdraw_Sum)).setText(sum);
        w.findViewById(R.id.btnUC_Withdraw).performClick();
        return w;
    }

    @Test
    public void withdrawalLowersTheBalanceShowsInTheRecordsAndCanBeCancelled() throws Exception {
        // The buyer starts at 100.0, so the 30 withdrawal must leave 70.0, and cancelling it must
        // restore 100.0.
        BalanceActivity balance = tap(my("13800000001", "buyer123"), R.id.clMy_Left_Bg, BalanceActivity.class);
        assertEquals("100.0", text(balance, R.id.tvUC_Balance));
        WithdrawActivity w = withdraw(balance, "30");
        // An accepted withdrawal finishes WithdrawActivity and starts the records screen, which
        // openNext picks up.
        assertTrue(w.isFinishing());
        WithdrawRecordActivity records = openNext(w, WithdrawRecordActivity.class);
        // Status tab 1 is the one selected on arrival, so it alone is orange while tab 0 stays
        // grey.
        assertEquals(ORANGE, ((TextView) records.findViewById(R.id.tvUC_Withdraw_Status1)).getCurrentTextColor());
        assertEquals(0xFF4E4E4E, ((TextView) records.findViewById(R.id.tvUC_Withdraw_Status0)).getCurrentTextColor());
        // The rows come from the server asynchronously, so the cell checks wait until the single
        // row is there.
        waitUntil(() -> rows(records, R.id.rvUC_Withdraw_Rec) == 1);
        assertEquals("审核中", cell(records, R.id.rvUC_Withdraw_Rec, 0, R.id.tvUC_Withdraw_Status));
        assertEquals("30元(0)", cell(records, R.id.rvUC_Withdraw_Rec, 0, R.id.tvUC_Withdraw_Sum));
        // The app-side balance drops as soon as the withdrawal is filed, while its status still
        // reads as under review.
        assertEquals(70.0, app.user.userSave, 0);

        // Cancelling first asks for confirmation in a DialogActivity; the refund happens only
        // after OK is pressed.
        row(records, R.id.rvUC_Withdraw_Rec, 0).findViewById(R.id.btnUC_Withdraw_Cancel).performClick();
        DialogActivity sure = openNext(records, DialogActivity.class);
        assertEquals("确定要撤消提现吗？", text(sure, R.id.tvDlg_Msg));
        sure.findViewById(R.id.btnDlg_Ok).performClick();
        back(records, sure);
        waitUntil(() -> "撤消成功！".equals(toast()));
        assertEquals(100.0, app.user.userSave, 0);
        // A cancelled withdrawal no longer belongs under tab 1, so that list empties.
        waitUntil(() -> rows(records, R.id.rvUC_Withdraw_Rec) == 0);

        // Tab 3 lists the cancelled withdrawal, and selecting it moves the orange colour onto it.
        records.findViewById(R.id.tvUC_Withdraw_Status3).performClick();
        assertEquals(ORANGE, ((TextView) records.findViewById(R.id.tvUC_Withdraw_Status3)).getCurrentTextColor());
        waitUntil(() -> rows(records, R.id.rvUC_Withdraw_Rec) == 1);
        assertEquals("已撤消", cell(records, R.id.rvUC_Withdraw_Rec, 0, R.id.tvUC_Withdraw_Status));
        // The cancel button of a cancelled row is INVISIBLE, not GONE, so the row keeps its layout
        // while offering no second cancel.
        assertEquals(View.INVISIBLE, row(records, R.id.rvUC_Withdraw_Rec, 0).findViewById(R.id.btnUC_Withdraw_Cancel).getVisibility());

        // each movement shows in the account records
        AccountRecordActivity account = tap(balance, R.id.clUC_Balance_Zhmx, AccountRecordActivity.class);
        // Three movements, newest first: the cancellation bringing the balance back to 100, the
        // withdrawal of -30 leaving 70, and the top-up at the bottom.
        waitUntil(() -> rows(account, R.id.rvUC_Account_Rec) == 3);
        assertEquals("提现撤消", cell(account, R.id.rvUC_Account_Rec, 0, R.id.tvUC_Account_Rec_Kind));
        assertEquals("100元", cell(account, R.id.rvUC_Account_Rec, 0, R.id.tvUC_Account_Rec_CurMoney));
        assertEquals("-30元", cell(account, R.id.rvUC_Account_Rec, 1, R.id.tvUC_Account_Rec_Money));
        assertEquals("70元", cell(account, R.id.rvUC_Account_Rec, 1, R.id.tvUC_Account_Rec_CurMoney));
        assertEquals("充值", cell(account, R.id.rvUC_Account_Rec, 2, R.id.tvUC_Account_Title));
    }

    @Test
    public void withdrawalAboveTheBalanceIsRefused() throws Exception {
        // The balance is 100, so 100.5 exceeds it by 0.5: a toast refuses it, the screen stays
        // open and the server balance stays at 100.
        BalanceActivity balance = tap(my("13800000001", "buyer123"), R.id.clMy_Left_Bg, BalanceActivity.class);
        WithdrawActivity w = withdraw(balance, "100.5");
        assertEquals("提现金额超过账户余额", toast());
        assertFalse(w.isFinishing());
        assertEquals(100.0, user("1").getDouble("UserSave"), 0);
    }

    @Test
    public void alipayIsBoundOnlyAfterTheRightSecurityAnswer() throws Exception {
        BalanceActivity balance = tap(my("13800000001", "buyer123"), R.id.clMy_Left_Bg, BalanceActivity.class);
        WithdrawActivity w = tap(balance, R.id.clUC_Balance_Tx, WithdrawActivity.class);
        // Before any change, the label shows the bound account in full.
        assertEquals("支付宝账号：buyer1@alipay.example", text(w, R.id.tvUC_Withdraw_Account));

        // Binding another account first asks a security question in an InputDialogActivity.
        InputDialogActivity ask = tap(w, R.id.clUC_Withdraw_Zfb, InputDialogActivity.class);
        assertEquals("绑定支付宝账号，需要安全问答验证", text(ask, R.id.tvDlg_Title));
        // A wrong answer only shows a toast, and no further screen is started.
        type(ask, "不知道");
        back(w, ask);
        assertEquals("安全问题答案不正确", toast());
        assertEquals(null, next(w));

        ask = tap(w, R.id.clUC_Withdraw_Zfb, InputDialogActivity.class);
        // The right answer is looked up by the question shown in the hint, so the test passes
        // whichever of the three questions is asked.
        type(ask, SecurityTest.ANSWERS.get(text(ask, R.id.tvDlg_Hint)));
        back(w, ask);
        BindAlipayActivity bind = openNext(w, BindAlipayActivity.class);
        ((TextView) bind.findViewById(R.id.tvUC_BindAlipay_Account)).setText("wang2@alipay.example");
        ((TextView) bind.findViewById(R.id.tvUC_BindAlipay_Name)).setText("王小二");
        bind.findViewById(R.id.btnUC_Bind_Alipay).performClick();
        // The bind screen finishes only after the server has answered, so the test waits for it.
        waitUntil(bind::isFinishing);
        assertEquals("修改成功！", toast());
        back(w, bind);
        // After rebinding, the label masks the name down to its last character behind two stars
        // and shows only the first four characters of the account, while the server keeps the full
        // account.
        assertEquals("支付宝账号：**二|wang****************", text(w, R.id.tvUC_Withdraw_Account));
        assertEquals("wang2@alipay.example", user("1").getString("ReMoneyZfb"));
    }

    @Test
    public void topUpShowsTheAccountToPayAndRecordsTheClaimUnpaid() throws Exception {
        // The seller starts with 1000.
        BalanceActivity balance = tap(my("13900000001", "seller123"), R.id.clMy_Left_Bg, BalanceActivity.class);
        AddMoneyActivity add = tap(balance, R.id.clUC_Balance_Cz, AddMoneyActivity.class);
        assertEquals("￥1000.00", text(add, R.id.tvUC_AddMoney_Left));
        // The account to pay into is loaded from the server, so the test waits until it fills the
        // field.
        waitUntil(() -> text(add, R.id.edtUC_AddMoney_Account).equals("shop-pay@alipay.example"));
        ((TextView) add.findViewById(R.id.edtUC_AddMoney_OrderNo)).setText("2024060122001");
        ((TextView) add.findViewById(R.id.edtUC_AddMoney_Money)).setText("50");
        add.findViewById(R.id.btnUC_AddMoney).performClick();
        waitUntil(add::isFinishing);
        assertEquals("充值申请已提交，核实到账后计入余额", toast());
        // The top-up claim is the last entry in the server's money list.
        JSONArray money = new JSONObject(ShopServer.state()).getJSONArray("money");
        JSONObject claim = money.getJSONObject(money.length() - 1);
        assertEquals("2024060122001", claim.getString("AliOrder"));
        // The claim is recorded with MoneyCount 0, and the balance stays at 1000 on the server and
        // in app.user; as the toast says, money counts only once it is verified.
        assertEquals(0, claim.getDouble("MoneyCount"), 0);
        assertEquals(1000.0, user("3").getDouble("UserSave"), 0);
        assertEquals(1000.0, app.user.userSave, 0);
    }

    @Test
    public void aSecondTapWhileTheTopUpIsSentSendsNothingMore() throws Exception {
        BalanceActivity balance = tap(my("13900000001", "seller123"), R.id.clMy_Left_Bg, BalanceActivity.class);
        AddMoneyActivity add = tap(balance, R.id.clUC_Balance_Cz, AddMoneyActivity.class);
        waitUntil(() -> text(add, R.id.edtUC_AddMoney_Account).equals("shop-pay@alipay.example"));
        ((TextView) add.findViewById(R.id.edtUC_AddMoney_OrderNo)).setText("2024060122002");
        ((TextView) add.findViewById(R.id.edtUC_AddMoney_Money)).setText("50");
        // Counts the toasts before the two taps; the second tap comes before the first request has
        // finished, and exactly one more toast may follow.
        int toasts = ShadowToast.shownToastCount();
        add.findViewById(R.id.btnUC_AddMoney).performClick();
        add.findViewById(R.id.btnUC_AddMoney).performClick();
        waitUntil(add::isFinishing);
        // settle() runs before the count, so that a reply to any second request would have had its
        // chance to show a toast.
        settle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("充值申请已提交，核实到账后计入余额", toast());
    }

    @Test
    public void backingOutOfTheLoginThatAnExpiredTokenOpenedDoesNotOpenItAgain() throws Exception {
        // Stores a user with the token "expired", which the test expects to be refused, so
        // AccountRecordActivity starts LoginActivity.
        app.saveUser("1", "13800000001", "expired");
        AccountRecordActivity account = open(AccountRecordActivity.class);
        // The login screen is started only after the refused request returns, so the test waits
        // for it.
        waitUntil(() -> shadowOf(account).peekNextStartedActivity() != null);
        Intent login = next(account);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Hands back a cancelled login; after settling, no second login may be started.
        shadowOf(account).receiveResult(login, Activity.RESULT_CANCELED, null);
        settle();
        assertNull(next(account));
    }

    /**
     * Logs in as the buyer, files a 30 withdrawal straight through the API rather than the UI,
     * opens the records and waits for its single row.
     */
    WithdrawRecordActivity withdrawals() throws Exception {
        login("13800000001", "buyer123");
        app.postRequest("getdatauser?action=ReMoneyZfb", "&token=" + app.getUserToken() + "&pZfbNum=30");
        WithdrawRecordActivity records = open(WithdrawRecordActivity.class);
        waitUntil(() -> rows(records, R.id.rvUC_Withdraw_Rec) == 1);
        return records;
    }

    @Test
    public void aPullThatFailsLeavesTheNextPullFreeToReload() throws Exception {
        WithdrawRecordActivity records = withdrawals();
        PullRefreshLayout prl = records.findViewById(R.id.prlUC_Withdraw_Rec);
        app.setApiBaseUrl("https://p.picservice.example/img/"); // answers with a picture, not JSON
        // Pulls the list down by 400 while the API points at an address that does not answer with
        // JSON, so the reload fails and the test waits for state view 3.
        pull(records.findViewById(R.id.prlUC_Withdraw_Rec), 400);
        waitUntil(() -> prl.getStateView(3).getVisibility() == View.VISIBLE);
        // With the address restored, a second pull must not be blocked by the failed one: it
        // reaches state view 0 and still shows the one row.
        app.setApiBaseUrl("https://m.shop-api.example/app/");
        pull(records.findViewById(R.id.prlUC_Withdraw_Rec), 400);
        waitUntil(() -> prl.getStateView(0).getVisibility() == View.VISIBLE);
        assertEquals(1, rows(records, R.id.rvUC_Withdraw_Rec));
    }

    @Test
    public void aTapOnAWithdrawalWhileAPullReloadsIsIgnored() throws Exception {
        WithdrawRecordActivity records = withdrawals();
        RecyclerView list = records.findViewById(R.id.rvUC_Withdraw_Rec);
        // Keeps the adapter and the row's cancel button from before the pull, so the test can tell
        // when the reload has replaced them.
        RecyclerView.Adapter<?> before = list.getAdapter();
        View cancel = row(records, R.id.rvUC_Withdraw_Rec, 0).findViewById(R.id.btnUC_Withdraw_Cancel);
        pull(records.findViewById(R.id.prlUC_Withdraw_Rec), 400);
        // Advances the main looper 1000 ms into the reload; the tap on the old row's cancel must
        // then start nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        cancel.performClick();
        assertNull(next(records));
        // Once the reload has installed a new adapter, the fresh row's cancel opens the
        // confirmation dialog as usual.
        waitUntil(() -> list.getAdapter() != before);
        row(records, R.id.rvUC_Withdraw_Rec, 0).findViewById(R.id.btnUC_Withdraw_Cancel).performClick();
        assertEquals(DialogActivity.class.getName(), next(records).getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRowThatShowedACancelledWithdrawalOffersCancelForAnOpenOne() throws Exception {
        login("13800000001", "buyer123");
        // Files two withdrawals, 10 and then 20.
        for (String sum : new String[]{"10", "20"})
            app.postRequest("getdatauser?action=ReMoneyZfb", "&token=" + app.getUserToken() + "&pZfbNum=" + sum);
        // Cancels the first entry in the server's withdrawals list, which is the 10 one.
        String first = new JSONObject(ShopServer.state()).getJSONArray("withdrawals").getJSONObject(0).getString("ReMoneyId");
        app.postRequest("getdatauser?action=ReMoneyBak", "&token=" + app.getUserToken() + "&pId=" + first);
        RecyclerView rv = open(WithdrawRecordActivity.class).findViewById(R.id.rvUC_Withdraw_Rec);
        // The list shows the cancelled withdrawal at position 1 and the open one at position 0.
        waitUntil(() -> rv.findViewHolderForAdapterPosition(1) != null);
        RecyclerView.ViewHolder cancelled = rv.findViewHolderForAdapterPosition(1);
        assertEquals(View.INVISIBLE, cancelled.itemView.findViewById(R.id.btnUC_Withdraw_Cancel).getVisibility());
        ((RecyclerView.Adapter) rv.getAdapter()).bindViewHolder(cancelled, 0);
        assertEquals("审核中", ((TextView) cancelled.itemView.findViewById(R.id.tvUC_Withdraw_Status)).getText().toString());
        assertEquals(View.VISIBLE, cancelled.itemView.findViewById(R.id.btnUC_Withdraw_Cancel).getVisibility());
    }
}
