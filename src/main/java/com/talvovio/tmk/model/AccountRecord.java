package com.talvovio.tmk.model;

/**
 * One account movement from GetMoneyList. All fields are kept as text.
 */
public class AccountRecord {
    public String moneyId;
    public String moneyStyle;
    public String moneyTitle;
    public String moneyTime;
    public String moneyNote;
    public String moneyCount;
    public String moneyLeft;
}
