package com.talvovio.tmk.model;

/**
 * An invited user from GetInviteList. Reward values are doubles with no rounding applied here.
 */
public class TransferInfo {
    public String isLockEmail;
    public String userNick;
    public String userName;
    public double rewardIntegral;
    public double rewardMoney1;
    public double rewardMoney2;
}
