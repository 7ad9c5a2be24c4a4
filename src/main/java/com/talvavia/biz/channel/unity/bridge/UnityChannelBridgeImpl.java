/*
 * Carries out Unity login and pay requests through the channel platform chosen by reqData's
 * channelId. Each IPCMsg is answered once: right away when the request data, platform or
 * capability is missing, or later from the channel's callback. Success data and error codes from
 * the channel pass through to Unity unchanged.
 */
package com.talvavia.biz.channel.unity.bridge;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.talvavia.biz.channel.combine.ChannelCombineKit;
import com.talvavia.biz.channel.combine.ChannelPlatform;
import com.talvavia.biz.channel.combine.internal.Callback;
import com.talvavia.biz.channel.combine.internal.IAuthor;
import com.talvavia.biz.channel.combine.internal.IPay;
import com.talvavia.biz.channel.unity.IPCMsg;

public class UnityChannelBridgeImpl extends IUnityChannelBridge {

    @Override
    protected void login(Activity activity, final IPCMsg ipcMsg) {
        // Missing reqData, an unknown channelId, or a platform without an author each answer with
        // CODE_NORMAL_ERROR and a null message.
        JsonObject reqData = ipcMsg.getReqData();
        if (reqData == null) {
            ipcMsg.sendFailedRspData(IPCMsg.CODE_NORMAL_ERROR, null);
            return;
        }
        // channelId must be present and numeric; it is the key ChannelCombineKit uses to pick the
        // platform.
        int channel = reqData.get("channelId").getAsInt();
        ChannelPlatform channelPlatform = ChannelCombineKit.getInstance().getChannelPlatform(channel);
        if (channelPlatform != null) {
            IAuthor author = channelPlatform.getAuthor();
            if (author != null) {
                // The response goes out from whichever thread the author runs its callback on.
                // Both outcomes reuse ipcMsg, so Unity matches them by the original reqId.
                author.login(activity, new Callback() {
                    @Override
                    public void onSuccess(JsonObject data) {
                        ipcMsg.sendSuccessRspData(data);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ipcMsg.sendFailedRspData(errCode, errMsg);
                    }
                });
            } else {
                ipcMsg.sendFailedRspData(IPCMsg.CODE_NORMAL_ERROR, null);
            }
        } else {
            ipcMsg.sendFailedRspData(IPCMsg.CODE_NORMAL_ERROR, null);
        }
    }

    @Override
    protected void pay(Activity activity, final IPCMsg ipcMsg) {
        // Same checks as login; the whole reqData, channelId included, is passed to doPay as the
        // payment data.
        JsonObject reqData = ipcMsg.getReqData();
        if (reqData == null) {
            ipcMsg.sendFailedRspData(IPCMsg.CODE_NORMAL_ERROR, null);
            return;
        }
        int channel = reqData.get("channelId").getAsInt();
        ChannelPlatform channelPlatform = ChannelCombineKit.getInstance().getChannelPlatform(channel);
        if (channelPlatform != null) {
            IPay pay = channelPlatform.getPay();
            if (pay != null) {
                pay.doPay(activity, reqData, new Callback() {
                    @Override
                    public void onSuccess(JsonObject data) {
                        ipcMsg.sendSuccessRspData(data);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ipcMsg.sendFailedRspData(errCode, errMsg);
                    }
                });
            } else {
                ipcMsg.sendFailedRspData(IPCMsg.CODE_NORMAL_ERROR, null);
            }
        } else {
            ipcMsg.sendFailedRspData(IPCMsg.CODE_NORMAL_ERROR, null);
        }
    }
}
