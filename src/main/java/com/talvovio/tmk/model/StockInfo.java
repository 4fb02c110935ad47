package com.talvovio.tmk.model;

/**
 * Stock entry. minimum and maximum are not checked against count here.
 */
public class StockInfo {
    public String code;
    public String name;
    public double amount;
    public int count;
    public int minimum;
    public int maximum;
}
