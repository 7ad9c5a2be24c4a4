/*
 * Process-wide singleton holding the WeChat IWXAPI and the account values it was created with.
 * createWXAPI must run before anything reads them; until then every getter returns null. The
 * nested Holder class builds the instance on the first getInstance, and class initialisation makes
 * that thread-safe.
 */
package com.talvavia.biz.channel.wechat.base;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The WeChat channel's IWXAPI and account values, set by WeChatChannel.init.
 */
public final class WeChatSDKHolder {

    private IWXAPI mWxApi;
    private String mAppId;
    private String mAppSecret;
    private String mMchId;
    private String mApiKey;

    public static WeChatSDKHolder getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Each call replaces all four values and builds a fresh IWXAPI for appId.
     */
    public IWXAPI createWXAPI(Context context, String appId, String appSecret, String mchId, String apiKey) {
        mAppId = appId;
        mAppSecret = appSecret;
        mMchId = mchId;
        mApiKey = apiKey;
        mWxApi = WXAPIFactory.createWXAPI(context, appId);
        return mWxApi;
    }

    /**
     * Package-private, so only classes in this package, such as WeChatEntityActivity, reach the
     * API object.
     */
    IWXAPI getWXAPI() {
        return mWxApi;
    }

    public boolean isInstallWeChat() {
        // Also false when createWXAPI has not run yet.
        return mWxApi != null && mWxApi.isWXAppInstalled();
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public String getMchId() {
        return mMchId;
    }

    public String getApiKey() {
        return mApiKey;
    }

    private static final class Holder {
        private static final WeChatSDKHolder INSTANCE = new WeChatSDKHolder();
    }
}
