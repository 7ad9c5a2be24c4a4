/*
 * Identity verification for a channel. Both calls report their outcome through the given Callback.
 */
package com.talvavia.biz.channel.combine.internal;

import android.app.Activity;

public interface IIDVerify {

    void getVerifyInfo(Activity activity, Callback callback);

    void doVerify(Activity activity, Callback callback);
}
