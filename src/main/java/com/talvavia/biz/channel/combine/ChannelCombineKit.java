/*
 * Keeps one process-wide registry of ChannelPlatform objects keyed by an int platform type.
 * Callers register platforms, then call init with an Activity to initialize every registered
 * platform, and later look one up by type with getChannelPlatform. Every read and write of the map
 * locks on the map itself.
 */
package com.talvavia.biz.channel.combine;

import android.app.Activity;

import androidx.collection.SparseArrayCompat;

public final class ChannelCombineKit {

    private final SparseArrayCompat<ChannelPlatform> mPlatformChannels = new SparseArrayCompat<>();

    public ChannelPlatform getChannelPlatform(int platformType) {

        synchronized (mPlatformChannels) {
            if (mPlatformChannels.containsKey(platformType)) {
                return mPlatformChannels.get(platformType);
            }
        }

        // Reached only when the type was never registered, so asking before register fails rather
        // than returning null.
        throw new RuntimeException("没有" + platformType + "平台");
    }

    /**
     * 初始化，初始化多个所需渠道
     */
    public void init(Activity activity) {

        synchronized (mPlatformChannels) {
            for (int i = 0; i < mPlatformChannels.size(); i++) {
                mPlatformChannels.valueAt(i).init(activity);
            }
        }
    }


    /**
     * 注册渠道平台
     *
     * @param platformType    平台类型
     * @param channelPlatform 渠道平台
     */
    public void register(int platformType, ChannelPlatform channelPlatform) {

        synchronized (mPlatformChannels) {
            // The first registration for a type wins: a later register with the same type, or with
            // a null platform, is silently ignored.
            if (!mPlatformChannels.containsKey(platformType) && channelPlatform != null) {
                mPlatformChannels.put(platformType, channelPlatform);
            }
        }
    }

    public static ChannelCombineKit getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Holder idiom: the single instance is built on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static final class Holder {
        private static final ChannelCombineKit INSTANCE = new ChannelCombineKit();
    }
}
