/*
 * Issues increasing request ids starting at 1 and remembers the callback for each id until its
 * response arrives. getIPCCall removes the entry, so each callback fires at most once.
 */
package com.talvavia.biz.channel.unity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReqIdMapper {

    private static final AtomicInteger sReqId = new AtomicInteger(1);
    private static final Map<Long, IIPCCall> sMapper = new HashMap<>();

    public static long setIPCCall(IIPCCall ipcCall) {
        long reqId = sReqId.getAndIncrement();
        if (ipcCall == null) {
            return reqId;
        }
        sMapper.put(reqId, ipcCall);
        return reqId;
    }

    public static IIPCCall getIPCCall(long reqId) {
        return sMapper.remove(reqId);
    }

}
