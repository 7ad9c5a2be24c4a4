/*
 * Wraps one channel implementation, built by a ChannelFactory, together with its JSON config. The
 * constructor creates the IChannelMain and registers it with ActivityLifeCycleManager so it can
 * see Activity callbacks. init later hands it the stored config, and the getters and onExit only
 * delegate to it.
 */
package com.talvavia.biz.channel.combine;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.talvavia.biz.channel.combine.internal.ChannelFactory;
import com.talvavia.biz.channel.combine.internal.IAuthor;
import com.talvavia.biz.channel.combine.internal.IChannelMain;
import com.talvavia.biz.channel.combine.internal.IIDVerify;
import com.talvavia.biz.channel.combine.internal.IPay;
import com.talvavia.life.core.ActivityLifeCycleManager;

public final class ChannelPlatform {

    private final IChannelMain mChannelMain;
    private final JsonObject mConfig;

    public ChannelPlatform(ChannelFactory channelFactory, JsonObject config) {

        mChannelMain = channelFactory.create();
        mConfig = config;

        // Registration happens at construction, before init has run.
        ActivityLifeCycleManager.getInstance().registerLifeCycle(mChannelMain);
    }

    /**
     * 初始化渠道参数
     */
    public void init(Activity activity) {
        mChannelMain.init(activity, mConfig);
    }

    public IPay getPay() {
        return mChannelMain.getPay();
    }

    public IAuthor getAuthor() {
        return mChannelMain.getAuthor();
    }

    public IIDVerify getIDVerify() {
        return mChannelMain.getIDVerify();
    }

    /**
     * The channel decides whether defaultExit runs. IChannelMain's default doExit does nothing, so
     * defaultExit is not called unless a subclass calls it.
     */
    public void onExit(Activity activity, Runnable defaultExit) {
        mChannelMain.doExit(activity, defaultExit);
    }
}
