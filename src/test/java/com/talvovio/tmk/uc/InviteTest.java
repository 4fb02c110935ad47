/*
 * Follows invitations from the my page: the invitee list, the invite link with its QR picture, and
 * sharing that link through ShareSelectActivity into the Tencent share library. Tencent.shared
 * collects the bundle of each share, and the After method clears it so the next test starts with
 * no shares.
 */
package com.talvovio.tmk.uc;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.ImageView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ui.ShareSelectActivity;
import com.talvovio.tmk.ui.uc.InviteActivity;
import com.talvovio.tmk.ui.uc.InviteShareActivity;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Test;

/** Job 7: invitations — the invitees and the invite link shared with its QR picture. */
public class InviteTest extends UcTest {
    @After
    public void forgetShares() {
        Tencent.shared.clear();
    }

    @Test
    public void inviteesAreListedAndTheLinkWithItsQrPictureIsSharedToQq() throws Exception {
        InviteActivity invite = tap(my("13800000001", "buyer123"), R.id.clMy_ItemList_Yq, InviteActivity.class);
        waitUntil(() -> rows(invite, R.id.rvInvite_List) == 1);
        assertEquals("买家小李", cell(invite, R.id.rvInvite_List, 0, R.id.tvInvite_Account));
        assertEquals("10.0分", cell(invite, R.id.rvInvite_List, 0, R.id.tvInvite_Jf));
        assertEquals("2.0元", cell(invite, R.id.rvInvite_List, 0, R.id.tvInvite_In));

        InviteShareActivity share = tap(invite, R.id.btnInvite_Go, InviteShareActivity.class);
        // The link text ends with the registration link after a newline, and the QR picture must
        // have loaded before sharing.
        waitUntil(() -> text(share, R.id.edtUC_Invite_Link).endsWith("\nhttp://m.shop.example/reg?u=1")
                && ((ImageView) share.findViewById(R.id.imgUC_Invite_QRCode)).getDrawable() != null);
        ShareSelectActivity select = tap(share, R.id.tvUC_Invite_Share, ShareSelectActivity.class);
        assertEquals("https://p.picservice.example/img/qr1.png", startedBy.get(select).getStringExtra("urlImg"));
        select.findViewById(R.id.clShare_Qq).performClick();
        // back passes the select screen's result to the share screen, which then shares and shows
        // the success toast.
        back(share, select);
        assertEquals("QQ分享成功", toast());
        Bundle sent = Tencent.shared.get(0);
        assertEquals("http://m.shop.example/reg?u=1", sent.getString("targetUrl"));
        assertEquals("https://p.picservice.example/img/qr1.png", sent.getString("imageUrl"));
    }
}
