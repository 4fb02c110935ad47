package com.talvovio.tmk.model;

/**
 * One buyer order from GetOrderTk / GetOrderFl, filled by OrderActivity and shown by OrderAdapter.
 * rewardType is ProPushStyle ("0" promotion with salary, else cash-back purchase); reportStatus is
 * RequirementStyle ("2" in-app share tasks, no report).
 */
public class Order {
    public String orderId, sellUserNick, proId, rewardType, proTitle, proUrl, proPicUrl, proPrice, actPrice, discount;
    public String orderTime, workTime, successTime, failureTime, reward, workContent, status;
    public String requirementList, reportStatus, requirementStatus, shopWeixin, workPics, workPicsTh;
    public String leftWorkTime, leftWorkTimeText, productId, shopId, shopName, shopStyle;
}
