/*
 * Pairs one outstanding WeChat request with its answer. sendWeChatReq parks the caller's empty
 * response object and listener in static fields; this activity, started by WeChat, then lets
 * IWXAPI.handleIntent call back onResp. onResp copies WeChat's answer into the parked object and
 * hands it on, clearing the slot first. Only one request can be pending at a time: a second send
 * replaces the first one's listener, which is then never called.
 */
package com.talvavia.biz.channel.wechat.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Sends a request to WeChat and receives its answer: WeChat starts the app's
 * wxapi.WXEntryActivity or wxapi.WXPayEntryActivity, which the manifest leads here.
 */
public class WeChatEntityActivity extends Activity implements IWXAPIEventHandler {

    public interface OnWeChatResp<T extends BaseResp> {
        void onResp(T resp);
    }

    /**
     * Static because the sending code and the activity WeChat starts are separate objects.
     * sendWeChatReq writes these fields and onResp reads and clears them.
     */
    private static BaseResp sPendingResp;
    private static OnWeChatResp<? extends BaseResp> sPendingListener;

    /**
     * Sends req through the holder's IWXAPI; WeChat's answer is read into resp, which then goes to
     * the listener. A request WeChat does not take is answered at once with ERR_SENT_FAILED.
     */
    public static <T extends BaseResp> void sendWeChatReq(Activity activity, BaseReq req, T resp, OnWeChatResp<T> listener) {
        IWXAPI api = WeChatSDKHolder.getInstance().getWXAPI();
        // The slot is filled before sendReq, whenever the answer arrives, and emptied again below
        // if the send fails.
        sPendingResp = resp;
        sPendingListener = listener;
        if (api == null || !api.sendReq(req)) {
            sPendingResp = null;
            sPendingListener = null;
            resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
            listener.onResp(resp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        IWXAPI api = WeChatSDKHolder.getInstance().getWXAPI();
        // Any intent the API cannot handle, or the API not having been created yet, leaves nothing
        // to show, so the activity closes.
        if (api == null || !api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not served; the activity just closes.
        finish();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResp(BaseResp resp) {
        BaseResp pending = sPendingResp;
        // The unchecked cast holds because sendWeChatReq always stores a listener together with a
        // response of that listener's own type T.
        OnWeChatResp<BaseResp> listener = (OnWeChatResp<BaseResp>) sPendingListener;
        sPendingResp = null;
        sPendingListener = null;
        // A reply of a different type, for example a pay response while an auth request is
        // pending, is dropped, but the slot has still been cleared.
        if (pending != null && listener != null && pending.getType() == resp.getType()) {
            Bundle bundle = new Bundle();
            // Round-tripping through a Bundle fills the caller's own object, which has the
            // concrete response type the listener expects.
            resp.toBundle(bundle);
            pending.fromBundle(bundle);
            listener.onResp(pending);
        }
        finish();
    }
}
