/*
 * Base class for one channel's implementation. Subclasses supply init and the pay, author and
 * ID-verify objects. It implements IActivityLifeCycle with empty methods, so a subclass overrides
 * only the Activity events it needs.
 */
package com.talvavia.biz.channel.combine.internal;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.talvavia.life.core.IActivityLifeCycle;

public abstract class IChannelMain implements IActivityLifeCycle {

    /**
     * 渠道初始化
     *
     * @param activity 上下文
     * @param config   来自构造函数的参数
     */
    public abstract void init(Activity activity, JsonObject config);

    /**
     * 获取渠道 IPay
     *
     * @return IPay
     */
    public abstract IPay getPay();

    /**
     * 获取渠道 IAuthor
     *
     * @return IAuthor
     */
    public abstract IAuthor getAuthor();


    /**
     * 获取渠道 IIDVerify
     *
     * @return IIDVerify
     */
    public abstract IIDVerify getIDVerify();

    /**
     * Every lifecycle hook defaults to a no-op.
     */
    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }


    @Override
    public void onDestroy(Activity activity) {

    }

    /**
     * Receives the raw request and result codes. Matching them to a request is left to the
     * subclass.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * The default does nothing, and does not run defaultExit either. A subclass that wants the
     * host's normal exit must call defaultExit.run() itself.
     */
    public void doExit(Activity activity, Runnable defaultExit) {

    }
}
