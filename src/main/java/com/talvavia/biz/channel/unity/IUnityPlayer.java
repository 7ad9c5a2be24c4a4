/*
 * Host side: supplies the current Activity and delivers strings to Unity.
 */
package com.talvavia.biz.channel.unity;

import android.app.Activity;

public interface IUnityPlayer {
    Activity getCurrentActivity();
    void UnitySendMessage(String msg);
}
