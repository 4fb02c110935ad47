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
    // A promotion requirement (GetRequirements), as IssueExtendSetupActivity and SelectAdapter use it
    public String id;
    public String title;
    public double reward;
    public int shortNum;
    public int style;
    public int selected;
}
