package com.talvovio.tmk.model;

/**
 * A home screen banner (GetAd0). Only picUrl can be read back from outside.
 */
public class AccountInfo {
    private String link;
    private String title;
    private String picUrl;
    private boolean enabled;

    public String getPicUrl(){
        return picUrl;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public void setPicUrl(String picUrl){
        this.picUrl = picUrl;
    }

    public void setLink(String link){
        this.link = link;
    }
}
