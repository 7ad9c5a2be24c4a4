package com.qiyukf.unicorn.api;

/**
 * Stand-in for the customer-service SDK (not served): the signed-in user.
 */
public class YSFUserInfo {

    public String userId;
    public String data;
}
