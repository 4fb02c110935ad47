/*
 * One shop row for SettledShopAdapter, which displays every field except id.
 */
package com.talvovio.tmk.model;

public class ShopItem {
    public String shopName;
    public String status;
    public String id;
    public String shopWw;
    public String shopId;
    public String time;
}
