package com.talvavia.biz.channel.combine;

import android.app.Application;

/**
 * Static holder set from ChannelContentProvider.onCreate; getApplication returns null until that
 * has run.
 */
public class ApplicationHolder {

    private static Application mApplication;

    /**
     * 设置 Application 对象
     *
     * @param application Application 对象
     */
    public static void setApplicationContext(Application application) {
        ApplicationHolder.mApplication = application;
    }

    /**
     * 获取 Application 对象
     *
     * @return Application 对象
     */
    public static Application getApplication() {
        return mApplication;
    }
}
