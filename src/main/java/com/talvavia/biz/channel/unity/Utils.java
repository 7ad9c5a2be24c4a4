/*
 * Shared helpers for the Unity channel: one Gson instance reused by every caller, and a way to run
 * work on the Android main thread.
 */
package com.talvavia.biz.channel.unity;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

public final class Utils {

    /**
     * Gson is thread-safe once built, so one instance serves all threads.
     */
    private static final Gson GSON = new Gson();

    private Utils() {
    }

    public static Gson getGson() {
        return GSON;
    }

    /**
     * Runs the task on the main thread: at once when already there, else posted to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        // A posted task runs only after the caller has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
