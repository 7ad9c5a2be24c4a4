/*
 * Dispatches a request to login or pay by its uri; subclasses implement those two operations.
 */
package com.talvavia.biz.channel.unity.bridge;

import android.app.Activity;

import com.talvavia.biz.channel.unity.IPCMsg;

public abstract class IUnityChannelBridge {

    private static final String PAY = "pay";
    private static final String LOGIN = "login";

    public final void invoke(Activity activity, IPCMsg ipcMsg) {
        String uri = ipcMsg.getUri();
        // Unknown uris fall through with no response sent, so a caller waiting on that reqId gets
        // no reply.
        switch (uri) {
            case PAY:
                pay(activity, ipcMsg);
                break;
            case LOGIN:
                login(activity, ipcMsg);
                break;
            default:
                break;
        }
    }

    protected abstract void login(Activity activity, IPCMsg ipcMsg);

    protected abstract void pay(Activity activity, IPCMsg ipcMsg);
}
