package com.qiyukf.nimlib.sdk;

/**
 * Stand-in for the customer-service SDK (not served): status-bar notification settings.
 */
public class StatusBarNotificationConfig {
}
