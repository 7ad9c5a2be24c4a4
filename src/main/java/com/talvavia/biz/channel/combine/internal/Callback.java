package com.talvavia.biz.channel.combine.internal;

import com.google.gson.JsonObject;

/**
 * Shared result callback for login, pay and ID verification calls.
 */
public interface Callback {

    /**
     * 成功
     *
     * @param data 传递数据，无数据则传 null
     */
    void onSuccess(JsonObject data);

    /**
     * 失败、取消等
     *
     * @param resultCode 结果码
     * @param msg        提示信息
     */
    void onFail(int resultCode, String msg);
}
