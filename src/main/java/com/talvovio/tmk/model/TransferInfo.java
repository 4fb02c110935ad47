package com.talvovio.tmk.model;

/**
 * Transfer data. Money values are doubles with no rounding applied here.
 */
public class TransferInfo {
    public String bankName;
    public String accountName;
    public String accountNo;
    public double amount;
    public double fee;
    public double balance;
}
