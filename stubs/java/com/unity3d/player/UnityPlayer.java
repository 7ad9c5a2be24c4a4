package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view (the engine is not rebuilt here). It keeps the
 * paused state and prints each UnitySendMessage, so that a run shows what reached the game's C#;
 * the messages are also kept in MESSAGES for a host or a test to read.
 */
public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    /** Each message as {gameObject, method, text}, in the order sent. */
    public static final List<String[]> MESSAGES = new ArrayList<>();

    private boolean mPaused = true;

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
    }

    /**
     * Unity hands this to the named GameObject's method; here it is only kept and printed.
     */
    public static void UnitySendMessage(String gameObject, String method, String text) {
        synchronized (MESSAGES) {
            MESSAGES.add(new String[]{gameObject, method, text});
        }
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + text + ")");
    }

    /**
     * Only sets the flag; Unity's pause stops the engine.
     */
    public void pause() {
        mPaused = true;
        Log.d("UnityPlayer", "pause");
    }

    public void resume() {
        mPaused = false;
        Log.d("UnityPlayer", "resume");
    }

    public boolean isPaused() {
        return mPaused;
    }
}
