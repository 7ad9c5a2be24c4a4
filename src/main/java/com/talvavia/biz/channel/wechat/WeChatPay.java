/*
 * Launches a WeChat app payment for a prepay id issued elsewhere. It checks that the app is
 * installed and that the input is valid, then builds and signs a PayReq and sends it through
 * WeChatEntityActivity, mapping the payment response to the callback. Success carries an empty
 * JSON object; a cancel or any other SDK error becomes a failure.
 */
package com.talvavia.biz.channel.wechat;

import android.app.Activity;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.talvavia.biz.channel.combine.ApplicationHolder;
import com.talvavia.biz.channel.combine.internal.Callback;
import com.talvavia.biz.channel.combine.internal.ChannelConstants;
import com.talvavia.biz.channel.combine.internal.IPay;
import com.talvavia.biz.channel.wechat.base.WeChatEntityActivity;
import com.talvavia.biz.channel.wechat.base.WeChatMD5;
import com.talvavia.biz.channel.wechat.base.WeChatSDKHolder;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;

public class WeChatPay implements IPay {

    @Override
    public void doPay(Activity activity, JsonObject payData, Callback callback) {
        if (!WeChatSDKHolder.getInstance().isInstallWeChat()) {
            if (callback != null) {
				callback.onFail(ChannelConstants.ResultCode.FAIL,
						ApplicationHolder.getApplication().getString(R.string.wx_not_install));
            }
            return ;
        }
        PayReq req = new PayReq();
        // The only required input field is prepay_id; every other request field comes from
        // WeChatSDKHolder or is generated here.
        if (!checkArgs(payData)) {
			if (callback != null) {
				callback.onFail(ChannelConstants.ResultCode.FAIL, ChannelConstants.StringConstants.PAY_DATA_ERROR);
			}
			return;
        }
        req.appId = WeChatSDKHolder.getInstance().getAppId();
        req.partnerId = WeChatSDKHolder.getInstance().getMchId();
        req.prepayId = payData.get("prepay_id").getAsString();
        // A fixed package value, which is also part of the signed string below.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = genNonceStr();
        // The timestamp is in seconds, so 1700000123456 ms becomes 1700000123.
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
        // Signed fields are listed in ascending key order under their wire names, not the PayReq
        // field names. Changing a req field without updating this list breaks the signature.
        List<Pair<String, String>> signParams = new LinkedList<>();
        signParams.add(new Pair<>("appid", req.appId));
        signParams.add(new Pair<>("noncestr", req.nonceStr));
        signParams.add(new Pair<>("package", req.packageValue));
        signParams.add(new Pair<>("partnerid", req.partnerId));
        signParams.add(new Pair<>("prepayid", req.prepayId));
        signParams.add(new Pair<>("timestamp", req.timeStamp));
        req.sign = genAppSign(signParams);
        req.transaction = buildTransaction();
        WeChatEntityActivity.sendWeChatReq(activity, req, new PayResp(), resp -> {
            int errCode = resp.errCode;
            String errStr = resp.errStr;
            if (errCode == BaseResp.ErrCode.ERR_OK) {
				if (callback != null) {
					callback.onSuccess(new JsonObject());
				}
            } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				if (callback != null) {
					callback.onFail(ChannelConstants.ResultCode.CANCEL, ChannelConstants.StringConstants.PAY_CANCEL);
				}
            } else {
				if (callback != null) {
					callback.onFail(errCode, errStr);
				}
            }
        });
    }

    /**
     * Joins the pairs in list order as key=value&, appends key= and the API key, then returns
     * WeChatMD5's digest of the result, e.g. appid=A&noncestr=N&...&timestamp=T&key=K.
     */
    private String genAppSign(List<Pair<String, String>> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).first);
            sb.append('=');
            sb.append(params.get(i).second);
            sb.append('&');
        }
        sb.append("key=");
        sb.append(WeChatSDKHolder.getInstance().getApiKey());
        return WeChatMD5.getMessageDigest(sb.toString().getBytes());
    }

    /**
     * The nonce is the WeChatMD5 digest of 16 fresh SecureRandom bytes, so it differs on each
     * request.
     */
    private String genNonceStr() {
        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        return WeChatMD5.getMessageDigest(randomBytes);
    }

    private boolean checkArgs(JsonObject payData) {
        if (payData == null) {
            return false;
        }
        if (!payData.has("prepay_id")) {
            return false;
        }
        return true;
    }

    /**
     * "pay_" followed by the current epoch milliseconds.
     */
    private String buildTransaction() {
        return "pay_" + System.currentTimeMillis();
    }

}
