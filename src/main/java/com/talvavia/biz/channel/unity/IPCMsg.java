/*
 * Message envelope exchanged as JSON with Unity in both directions. A uri names the operation,
 * type marks request or response, reqId pairs the two, and reqData/rspData carry JSON text. The
 * send methods fill these fields, set the type and push the whole object to Unity through
 * UnityNativeService, serialized by Gson in toString.
 */
package com.talvavia.biz.channel.unity;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class IPCMsg implements Serializable {

    public static final int TYPE_REQ = 1;
    public static final int TYPE_RSP = 2;

    public static final int CODE_SUCCESS = 200;
    //未实现
    public static final int CODE_NOT_IMPLEMENTED = 500;
    //普通错误
    public static final int CODE_NORMAL_ERROR = 501;

    /**
     * Only uri is set by the constructor; an incoming message gets its other fields from Gson, so
     * replying on the same object keeps the caller's reqId.
     */
    private final String uri;
    private String reqData;
    private long reqId;
    private int type;
    private String rspData;

    public IPCMsg(String uri) {
        this.uri = uri;
    }

    public int getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public long getReqId() {
        return reqId;
    }

    /**
     * Parses again on every call; an empty or absent string gives null, which the bridge answers
     * as a failed request.
     */
    public JsonObject getReqData() {
        if (TextUtils.isEmpty(reqData)) {
            return null;
        }
        return Utils.getGson().fromJson(reqData, JsonObject.class);
    }

    public RspData getRspData() {
        if (TextUtils.isEmpty(rspData)) {
            return null;
        }
        return Utils.getGson().fromJson(rspData, RspData.class);
    }

    public void sendReqData(JsonObject reqData) {
        this.reqData = reqData.toString();
        this.type = TYPE_REQ;
        // A reqId is still drawn for requests without a callback, but nothing is stored, so a
        // reply to it triggers nothing.
        this.reqId = ReqIdMapper.setIPCCall(null);
        UnityNativeService.nativeCallUnity(this);
    }

    public void sendReqData(JsonObject reqData, IIPCCall call) {
        this.reqData = reqData.toString();
        this.type = TYPE_REQ;
        this.reqId = ReqIdMapper.setIPCCall(call);
        UnityNativeService.nativeCallUnity(this);
    }

    public void sendSuccessRspData(JsonObject rspData) {
        // Success puts the payload's JSON text into msg with code 200, so Unity receives nested
        // JSON as a string inside rspData.
        RspData data = new RspData(CODE_SUCCESS, rspData.toString());
        this.rspData = Utils.getGson().toJson(data);
        this.type = TYPE_RSP;
        UnityNativeService.nativeCallUnity(this);
    }

    public void sendFailedRspData(int errCode, String errMsg) {
        RspData data = new RspData(errCode, errMsg);
        this.rspData = Utils.getGson().toJson(data);
        this.type = TYPE_RSP;
        UnityNativeService.nativeCallUnity(this);
    }

    @Override
    public String toString() {
        return Utils.getGson().toJson(this);
    }

    public static class RspData {
        public final int code;
        public final String msg;

        public RspData(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

}
