/*
 * Plain data holder for one product. Prices, fees, deposits and rewards are parsed into double;
 * counts, styles and yes/no flags into int; ids, URLs, times and picture lists stay String. It has
 * no logic and no defaults, so an unfilled number reads 0 and unfilled text reads null.
 */
package com.talvovio.tmk.model;

/**
 * A seller's product as SellerProductActivity parses it from GetProsTg / GetProsFl and
 * SellerProductAdapter shows it. Field names follow the server keys.
 */
public class ProductItem {
    public String proId;
    public String classId;
    public String url;
    public String title;
    public double price;
    public double actPrice;
    public double discount;
    public String picUrlTh;
    public String picUrl;
    public String description;
    public String otherPicTh;
    public String otherPic;
    public String addTime;
    /**
     * This is an int here, while OrderItem keeps proPushStyle, prices and discount as text, so
     * code moving values between the two types must convert them.
     */
    public int proPushStyle;
    public int count;
    public double reward;
    public int countLeft;
    public int countSuccess;
    public String requirementList;
    public int requirementStyle;
    public String shopWeixin;
    public int rewardCheckStyle;
    public int searchStyle;
    public String searchInfo;
    public double moneyFee;
    public double oneMoneyFee;
    public double moneyFeeSuccess;
    public double moneyFeeLeft;
    public int serProductCheck;
    public String status;
    public double serDeposit;
    public double serDepositSuccess;
    public double serDepositLeft;
    public int isProCleared;
    public String proClearTime;
    public double oneServiceFee;
    public double serviceFee;
    public double serviceFeeSuccess;
    public double serviceFeeLeft;
    public double serviceReflesh;
    public String refleshTimeOk;
    public String refleshTimeRate;
    public int isOnSale;
    public String qq;
}
