/*
 * Holds the process-wide Unity player and channel bridge, and routes messages between Unity and
 * native code. setUnityPlayer must run before init, because init's UI-thread task reads the player
 * to get the Activity for ChannelCombineKit. Incoming requests go to the bridge, incoming
 * responses are matched to waiting callbacks through ReqIdMapper, and outgoing strings go to the
 * player.
 */
package com.talvavia.biz.channel.unity;

import android.app.Activity;

import com.talvavia.biz.channel.combine.ChannelCombineKit;
import com.talvavia.biz.channel.unity.bridge.IUnityChannelBridge;
import com.talvavia.biz.channel.unity.bridge.UnityChannelBridgeImpl;

public class ChannelCombineKitWrapper {

    private static volatile IUnityPlayer sUnityPlayer;
    private static volatile IUnityChannelBridge sUnityChannelBridge;

    public static void setUnityPlayer(IUnityPlayer unityPlayer) {
        sUnityPlayer = unityPlayer;
    }

    public static void init() {
        sUnityChannelBridge = new UnityChannelBridgeImpl();
        // The bridge is set at once, but kit init is queued on the UI thread; if no player is set
        // by then, the kit is never initialized here.
        Utils.runOnUiThread(() -> {
            if (sUnityPlayer == null) {
                return;
            }
            Activity activity = sUnityPlayer.getCurrentActivity();
            ChannelCombineKit.getInstance().init(activity);
        });
    }

    public static void destroy() {
        sUnityChannelBridge = null;
        sUnityPlayer = null;
    }

    /**
     * Requests are dropped after destroy has cleared the bridge or player. A response whose reqId
     * has no stored callback, or whose callback was already taken, is ignored.
     */
    static void onUnityCallNative(final IPCMsg ipcMsg) {
        int type = ipcMsg.getType();
        if (type == IPCMsg.TYPE_REQ) {
            if (sUnityChannelBridge != null && sUnityPlayer != null) {
                sUnityChannelBridge.invoke(sUnityPlayer.getCurrentActivity(), ipcMsg);
            }
        } else if (type == IPCMsg.TYPE_RSP) {
            IIPCCall call = ReqIdMapper.getIPCCall(ipcMsg.getReqId());
            if (call != null) {
                call.onInvoke(ipcMsg);
            }
        }
    }

    static void nativeCallUnity(String msg) {
        if (sUnityPlayer != null) {
            sUnityPlayer.UnitySendMessage(msg);
        }
    }


}
