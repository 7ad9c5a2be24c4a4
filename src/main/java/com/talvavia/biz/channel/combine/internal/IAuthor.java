package com.talvavia.biz.channel.combine.internal;

import android.app.Activity;

import com.google.gson.JsonObject;

/**
 * Account operations of one channel, obtained via ChannelPlatform.getAuthor. Login, switchAuthor
 * and logout report through Callback, while isLogin answers synchronously.
 */
public interface IAuthor {

    /**
     * 登录
     *
     * @param activity 当前用于登陆的 Activity
     * @param callback 登录回调
     */
    void login(Activity activity, Callback callback);

    /**
     * 切换账号
     *
     * @param activity 当前用于切换账号的 Activity
     * @param callback 切换账号回调接口
     */
    void switchAuthor(Activity activity, Callback callback);

    /**
     * 登出
     *
     * @param activity 当前用于登出的 Activity
     * @param listener 登出回调接口
     */
    void logout(Activity activity, Callback listener);

    /**
     * 是否登录
     *
     * @return true：已登录 \ false 未登录
     */
    boolean isLogin();

    /**
     * 依渠道而定，游戏中关键点调用该方法
     * 如游戏 Debug 控制面板 服务器选择需要将服务器信息传入
     *
     * @param extra 例如：
     *              Debug 控制面板 服务器选择：{"server":"api-dev.example"}
     */
    void setExtra(JsonObject extra);
}
