/*
 * Callback run when Unity answers a request sent with its reqId.
 */
package com.talvavia.biz.channel.unity;

public interface IIPCCall {

    void onInvoke(IPCMsg ipcMsg);

}
