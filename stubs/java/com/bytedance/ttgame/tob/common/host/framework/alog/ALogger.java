package com.bytedance.ttgame.tob.common.host.framework.alog;

import android.util.Log;

/**
 * Stand-in for the game SDK's log framework (not served): writes to Android's log.
 */
public class ALogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
