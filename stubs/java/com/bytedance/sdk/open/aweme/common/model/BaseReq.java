package com.bytedance.sdk.open.aweme.common.model;

/**
 * Stand-in for the Douyin open SDK (not served): a request to the Douyin app.
 */
public abstract class BaseReq {

    public abstract int getType();
}
