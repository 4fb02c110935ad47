package com.talvovio.tmk.model;

/**
 * Account entry. Only subtitle can be read back from outside.
 */
public class AccountInfo {
    private String code;
    private String title;
    private String subtitle;
    private boolean enabled;

    public String getSubtitle(){
        return subtitle;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public void setSubtitle(String subtitle){
        this.subtitle = subtitle;
    }

    public void setCode(String code){
        this.code = code;
    }
}
