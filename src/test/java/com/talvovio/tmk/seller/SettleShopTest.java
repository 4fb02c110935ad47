/*
 * Checks signing up a shop from a product link on BusinessSettledActivity, and the seller entries
 * this opens on the my page. The link field acts only once typing has paused, which type waits
 * out. The shop found for the link's id is then shown, and the next button stores it on the
 * server, where row reads it back. Other tests cover links with no id or an unknown id, and the
 * customer-service buttons when no QQ app is installed.
 */
package com.talvovio.tmk.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.talvovio.tmk.R;
import com.talvovio.tmk.ui.MyActivity;
import com.talvovio.tmk.ui.seller.BusinessSettledActivity;
import com.talvovio.tmk.ui.seller.SellerProductActivity;
import com.talvovio.tmk.ui.seller.SettledShopActivity;

import org.junit.Test;

import java.time.Duration;

/** Job 1: sign up a shop (商家入驻), which makes the user a seller. */
public class SettleShopTest extends SellerTest {
    /**
     * The second buyer starts with no shop, so the shop list is empty and the add panel is shown.
     */
    @Test
    public void buyerSignsUpAShopAndBecomesASeller() throws Exception {
        login("13800000002", "buyer234");
        MyActivity my = open(MyActivity.class);
        waitUntil(() -> text(my, R.id.tvAccount).equals("13800000002"));
        BusinessSettledActivity bs = tap(my, R.id.clMy_ItemList_Settled, BusinessSettledActivity.class);
        RecyclerView shops = bs.findViewById(R.id.rvSettled_Shop);
        waitUntil(() -> shops.getAdapter() != null);
        assertEquals(0, shops.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, bs.findViewById(R.id.clSettled_Add).getVisibility());

        // The id in the link looks up the shop, and the panel then shows the shop's name and
        // keeper.
        type(bs.findViewById(R.id.edtProduct_Url), "https://item.taobao.com/item.htm?id=600010");
        waitUntil(() -> shown(bs.getWindow().getDecorView(), R.id.clSettled_Shop));
        assertEquals("店铺名称：阿美美妆店", text(bs, R.id.tvSettled_ShopName));
        assertEquals("掌柜：阿美", text(bs, R.id.tvSettled_Ww));

        bs.findViewById(R.id.btnBusiness_Next).performClick();
        // Waiting for both the item count and a drawn child avoids reading a row that is not laid
        // out yet.
        waitUntil(() -> shops.getAdapter().getItemCount() == 1 && shops.getChildCount() == 1);
        assertEquals("阿美美妆店", text(shops.getChildAt(0), R.id.tvSettled_ShopName));
        // The new shop is stored under ShopId 77004 and belongs to UserId 2.
        assertEquals("77004", row("shops", "ShopId", "77004").getString("ShopId"));
        assertEquals("2", row("shops", "ShopId", "77004").getString("UserId"));

        SettledShopActivity mine = tap(bs, R.id.tvSettled_Shop, SettledShopActivity.class);
        RecyclerView list = mine.findViewById(R.id.rvSettled_Shop);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("阿美", text(list.getChildAt(0), R.id.tvSettled_ShopWw));
        assertEquals("已审核", text(list.getChildAt(0), R.id.tvSettled_Status));

        // opened again, the my page loads the new grade and lets the user into the seller centre
        MyActivity again = open(MyActivity.class);
        // The grade is read when the page opens and is 0 after signing up; seller() only waits for
        // any value other than -1.
        waitUntil(() -> app.user.userGrade == 0);
        again.findViewById(R.id.clMy_Vip_Level).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.clMy_Pro_Mgr).getVisibility());
    }

    @Test
    public void aLinkWithoutIdIsNotSentAndAnUnknownShopIsRefused() throws Exception {
        login("13800000002", "buyer234");
        BusinessSettledActivity bs = open(BusinessSettledActivity.class);
        EditText url = bs.findViewById(R.id.edtProduct_Url);
        // A link with no id parameter is neither looked up nor sent.
        type(url, "https://shop.example/abc");
        bs.findViewById(R.id.btnBusiness_Next).performClick();
        // Idling the main looper for two seconds lets any delayed step run, and still there is no
        // toast, no shop row for the user and no panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(toast());
        assertNull(row("shops", "UserId", "2"));
        assertFalse(shown(bs.getWindow().getDecorView(), R.id.clSettled_Shop));

        // An id the server does not know gives the not-found toast and keeps the panel hidden.
        type(url, "https://item.taobao.com/item.htm?id=123");
        waitUntil(() -> "未找到该宝贝或店铺，请检查链接".equals(toast()));
        assertFalse(shown(bs.getWindow().getDecorView(), R.id.clSettled_Shop));
    }

    @Test
    public void withoutQqTheCustomerServiceButtonsOnlySaySo() throws Exception {
        // The test environment has no QQ app, so the settle screen's button only toasts, and the
        // product row's button starts nothing either.
        MyActivity my = seller("13900000001", "seller123");
        BusinessSettledActivity bs = tap(my, R.id.clMy_ItemList_Settled, BusinessSettledActivity.class);
        bs.findViewById(R.id.clSettled_Kf_Qq).performClick();
        assertEquals("未安装有QQ应用！", toast());
        assertNull(next(bs));

        SellerProductActivity sp = list(my, R.id.clMy_ProMgr_Tk, SellerProductActivity.class, R.id.rvSeller_Product_List);
        row(sp.findViewById(R.id.rvSeller_Product_List), 0).findViewById(R.id.btnSeller_Product_Kf).performClick();
        assertNull(next(sp));
    }
}
