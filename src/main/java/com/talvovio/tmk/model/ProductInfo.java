/*
 * Mutable holder for one product's fields, each filled through its own setter with no checking or
 * conversion. Fields never set keep Java defaults, null for text and 0 for numbers, apart from the
 * start value noted on requirementStyle. Getters return the stored value as is.
 */
package com.talvovio.tmk.model;

/**
 * Product data holder. Some fields, such as price, count and discount, can be set but not read.
 */
public class ProductInfo {
    private String proId;
    /**
     * pushStyle is text here, while WithdrawInfo stores its push style as an int.
     */
    private String pushStyle;
    /**
     * status, isOnSale and shopStyle are ints stored exactly as given; no range or code set is
     * enforced.
     */
    private int status;
    /**
     * price and actPrice are independent doubles: setting one never changes the other, and
     * getActPrice returns 0.0 until setActPrice is called.
     */
    private double price;
    private double actPrice;
    /**
     * count and countLeft are separate ints; nothing here keeps them consistent with each other.
     */
    private int count;
    private int countLeft;
    /**
     * Starts at 0 until setRequirementStyle is called.
     */
    private int requirementStyle = 0;
    private String picUrl;
    private String title;
    private double reward;
    private int isOnSale;
    private double discount;
    private int commentCount;
    private int shopStyle;
    private String quanUrl;

    public String getProId(){
        return proId;
    }

    public void setProId(String proId){
        this.proId = proId;
    }

    public void setPrice(double price){
        this.price = price;
    }

    public void setCount(int count){
        this.count = count;
    }

    public String getPushStyle(){
        return pushStyle;
    }

    public void setActPrice(double actPrice){
        this.actPrice = actPrice;
    }

    public void setCountLeft(int countLeft){
        this.countLeft = countLeft;
    }

    public void setPushStyle(String pushStyle){
        this.pushStyle = pushStyle;
    }

    public String getPicUrl(){
        return picUrl;
    }

    public void setDiscount(double discount){
        this.discount = discount;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public void setPicUrl(String picUrl){
        this.picUrl = picUrl;
    }

    public String getTitle(){
        return title;
    }

    public void setReward(double reward){
        this.reward = reward;
    }

    public void setIsOnSale(int isOnSale){
        this.isOnSale = isOnSale;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public double getActPrice(){
        return actPrice;
    }

    public void setShopStyle(int shopStyle){
        this.shopStyle = shopStyle;
    }

    public void setQuanUrl(String quanUrl){
        this.quanUrl = quanUrl;
    }

    public double getReward(){
        return reward;
    }

    public void setCommentCount(int commentCount){
        this.commentCount = commentCount;
    }

    public int getCountLeft(){
        return countLeft;
    }

    public void setRequirementStyle(int requirementStyle){
        this.requirementStyle = requirementStyle;
    }

    public int getStatus(){
        return status;
    }

    public int getIsOnSale(){
        return isOnSale;
    }

    public int getShopStyle() { return shopStyle; }

    public int getRequirementStyle() { return requirementStyle; }
}
