/*
 * Entry points at the Unity boundary. Inbound strings are parsed into IPCMsg and handed to the
 * wrapper on the UI thread; outbound messages are serialized and sent.
 */
package com.talvavia.biz.channel.unity;

import android.util.Log;

public final class UnityNativeService {

    //called by unity C#
    public static void UnityCallNative(String msg) {
        Log.d("UnityNativeService", "UnityCallNative: " + msg);
        final IPCMsg ipcMsg = Utils.getGson().fromJson(msg, IPCMsg.class);
        Utils.runOnUiThread(() -> ChannelCombineKitWrapper.onUnityCallNative(ipcMsg));
    }

    public static void nativeCallUnity(IPCMsg ipcMsg) {
        Log.d("UnityNativeService", "nativeCallUnity: " + ipcMsg.toString());
        ChannelCombineKitWrapper.nativeCallUnity(ipcMsg.toString());
    }

}
