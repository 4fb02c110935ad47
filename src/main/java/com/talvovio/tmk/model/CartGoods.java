package com.talvovio.tmk.model;

/**
 * One cart row from GetCart, filled by ShopCarActivity and shown by ShopCartAdapter.
 */
public class CartGoods {
    public String cartId, proId, title, url, picUrl, price, discount, cartTime, rebateBack, sellerName, shopName;
    public double actPrice;
    public int countLeftBack, status;
    public boolean selected;
    /** GetCart sends no limit; each cart item is ordered with quantity 1 (pCartNums). */
    public int buyLimit = 1;
}
