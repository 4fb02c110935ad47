package com.talvovio.tmk.model;

/**
 * One points record from GetIntegralList. All fields are kept as text.
 */
public class OrderInfo {
    public String style;
    public String title;
    public String note;
    public String integral;
    public String time;
    public String integralLeft;
}
