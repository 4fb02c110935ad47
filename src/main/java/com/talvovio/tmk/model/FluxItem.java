package com.talvovio.tmk.model;

/**
 * One traffic task from GetReferrer, filled by FluxListActivity and shown by FluxAdapter.
 * state: 0 running, 1 paused, 2 done; from: 0 PC, 1 phone.
 */
public class FluxItem {
    public String referrerId, title, productId, url, picUrl, keyword, time, shopName, keeper, rePushHour;
    public int views, viewsCom, state, rePush, from;
}
