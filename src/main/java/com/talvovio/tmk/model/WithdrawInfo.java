package com.talvovio.tmk.model;

/**
 * Withdrawal account details. Phone and remark can be set but not read from outside.
 */
public class WithdrawInfo {
    private String bankName;
    private String cardNo;
    private String accountName;
    /**
     * Plain int code with no range check in this class.
     */
    private int status;
    private String phone;
    private String remark;

    public String getBankName(){
        return bankName;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public void setBankName(String bankName){
        this.bankName = bankName;
    }

    public String getCardNo(){
        return cardNo;
    }

    public void setCardNo(String cardNo){
        this.cardNo = cardNo;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName){
        this.accountName = accountName;
    }

    public int getStatus(){
        return status;
    }

    public void setPhone(String phone){
        this.phone = phone;
    }

    public void setRemark(String remark){
        this.remark = remark;
    }
}
