package com.talvovio.tmk.model;

/**
 * Order row data. All fields, including amount, are kept as text.
 */
public class OrderInfo {
    public String orderNo;
    public String shopName;
    public String createTime;
    public String status;
    public String amount;
    public String remark;
}
