package com.qiyukf.unicorn.api;

import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;

/**
 * Stand-in for the customer-service SDK (not served): init options.
 */
public class YSFOptions {

    public StatusBarNotificationConfig statusBarNotificationConfig;
}
