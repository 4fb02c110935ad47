package com.talvovio.tmk.model;

/**
 * One favourite product from GetFavorite. favStyle "0" pays rebate per copy with countLeft left,
 * any other style pays rebateBack with countLeftBack left.
 */
public class FavoriteItem {
    public String favId;
    public String proId;
    public String title;
    public String url;
    public String picUrl;
    public String price;
    public double actPrice;
    public String discount;
    public String favTime;
    public String rebate;
    public String rebateBack;
    public String countLeft;
    public String countLeftBack;
    public String favStyle;
}
