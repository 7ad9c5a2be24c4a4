package com.talvavia.biz.channel.combine.internal;

import android.app.Activity;

import com.google.gson.JsonObject;

/**
 * The result of doPay, including cancellation, arrives through the Callback.
 */
public interface IPay {

    /**
     * 渠道支付
     *
     * @param activity 支付使用的 Activity
     * @param info     支付参数包
     * @param listener 支付回调接口
     */
    void doPay(Activity activity, JsonObject info, Callback listener);
}
