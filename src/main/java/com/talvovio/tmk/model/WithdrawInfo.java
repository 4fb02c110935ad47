/*
 * Mutable holder for one product's id, picture, title, push style and two counts, filled by
 * setters with values stored as given.
 */
package com.talvovio.tmk.model;

/**
 * A reward product from GetProductJxj. usedCount and countLeft can be set but not read from outside.
 */
public class WithdrawInfo {
    private String proId;
    private String picUrl;
    private String title;
    /**
     * Stored as an int, while ProductInfo keeps pushStyle as text, so moving the value between the
     * two needs a conversion.
     */
    private int pushStyle;
    private String usedCount;
    private String countLeft;

    public String getProId(){
        return proId;
    }

    public void setPushStyle(int pushStyle){
        this.pushStyle = pushStyle;
    }

    public void setProId(String proId){
        this.proId = proId;
    }

    public String getPicUrl(){
        return picUrl;
    }

    public void setPicUrl(String picUrl){
        this.picUrl = picUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public int getPushStyle(){
        return pushStyle;
    }

    public void setUsedCount(String usedCount){
        this.usedCount = usedCount;
    }

    public void setCountLeft(String countLeft){
        this.countLeft = countLeft;
    }
}
