/*
 * Sets up the WeChat channel from its config JSON and hands out login and pay handlers. ID
 * verification is not offered and yields null.
 */
package com.talvavia.biz.channel.wechat;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.talvavia.biz.channel.combine.ApplicationHolder;
import com.talvavia.biz.channel.combine.internal.IAuthor;
import com.talvavia.biz.channel.combine.internal.IChannelMain;
import com.talvavia.biz.channel.combine.internal.IIDVerify;
import com.talvavia.biz.channel.combine.internal.IPay;
import com.talvavia.biz.channel.wechat.base.WeChatSDKHolder;

public class WeChatChannel extends IChannelMain {
    private IWXAPI mWxApi;

    @Override
    public void init(Activity activity, JsonObject data) {
        // The config must hold app_id, app_secret, mch_id and app_key as strings. All four are
        // handed to WeChatSDKHolder when the API object is created.
        String appId = data.get("app_id").getAsString();
        String appSecret = data.get("app_secret").getAsString();
        String mchId = data.get("mch_id").getAsString();
        String apiKey = data.get("app_key").getAsString();
        Application application = ApplicationHolder.getApplication();
        mWxApi = WeChatSDKHolder.getInstance().createWXAPI(application, appId, appSecret, mchId, apiKey);
        mWxApi.registerApp(appId);
        // Registers the app again whenever the refresh broadcast arrives. The receiver is
        // registered on the Application context, so it is not tied to the Activity passed in.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mWxApi.registerApp(appId);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    @Override
    public IAuthor getAuthor() {
        return new WeChatAuthor();
    }

    @Override
    public IPay getPay() {
        return new WeChatPay();
    }

    @Override
    public IIDVerify getIDVerify() {
        return null;
    }
}
