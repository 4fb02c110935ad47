/*
 * Keeps the signed-in user's profile in public fields, most starting empty: text as "" and
 * amounts, counts and lock flags as 0. A profile not yet filled therefore reads as nothing bound,
 * nothing locked and nothing saved.
 */
package com.talvovio.tmk.model;

/**
 * 当前登录用户的资料，由 MyActivity 从 GetUserInfo 填充。
 */
public class StateHolder {
    public String userId = "";
    public String userName = "";
    public String userPicUrl = "";
    public String userNick = "";
    public String userSex = "";
    public String userBorn = "";
    public String userQq = "";
    public int isLockEmail = 0;
    public String userEmail = "";
    public int isLockPhone = 0;
    public String userPhone = "";
    public int isLockZfb = 0;
    public String reMoneyZfb = "";
    public int isLockBank = 0;
    public String reMoneyBank = "";
    public String lastLoginTime = "";
    public String lastLoginAddress = "";
    public String loginTime = "";
    public String loginAddress = "";
    public double userSave = 0;
    public double userInterval = 0;
    public int isLockPass = 0;
    public int isLockQuestion = 0;
    public String question = "";
    public int isPushReferrer = 0;
    public double userCredit = 0;
    public double userCreditUsed = 0;
    /**
     * Unlike every other number here, grade starts at -1. That keeps a profile not yet filled
     * apart from one whose grade really is 0.
     */
    public int userGrade = -1;
    public String userGradeTime = "";
    public String serEndTime = "";
    public int yhCostCent = 0;
    public int yhLineCount = 0;
    public int yhMaxView = 0;
    public int deviceSound = 0;
}
