package com.talvovio.tmk.model;

/**
 * An order of the seller's products as SellerOrderActivity parses it from GetOrderTk / GetOrderFl
 * and SellerOrderAdapter shows it. Field names follow the server keys; leftWorkTimeText is the
 * countdown text kept up to date by the activity.
 */
public class OrderItem {
    public String orderId;
    public String buyUserName;
    public String proId;
    public String proPushStyle;
    public String proTitle;
    public String proUrl;
    public String proPicUrl;
    public String proPrice;
    public String actPrice;
    public String discount;
    public String orderTime;
    public String workTime;
    public String successTime;
    public String failureTime;
    public String reward;
    public String requirementList;
    public String requirementStyle;
    public String requirementStatus;
    public String shopWeixin;
    public String workPics;
    public String workPicsTh;
    public String searchStyle;
    public String searchInfo;
    public String workContent;
    public String status;
    public String leftWorkTime;
    public String leftWorkTimeText;
    public String productId;
    public String shopId;
    public String shopName;
    public String shopStyle;
}
