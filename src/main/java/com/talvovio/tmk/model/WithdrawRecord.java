package com.talvovio.tmk.model;

/**
 * One withdrawal from GetReMoneyList. All fields are kept as text; status is the state text.
 */
public class WithdrawRecord {
    public String withdrawNo;
    public String account;
    public String status;
    public String time;
    public String amount;
    public String fee;
    public String tradeNo;
}
