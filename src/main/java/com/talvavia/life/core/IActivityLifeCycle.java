/*
 * Callback contract for activity lifecycle steps. Each method names the Activity it concerns, so
 * one listener can follow many activities at once.
 */
package com.talvavia.life.core;

import android.app.Activity;
import android.content.Intent;

/**
 * Activity lifecycle steps that ActivityLifeCycleManager hands to each registered listener.
 */
public interface IActivityLifeCycle {

    void onCreate(Activity activity);

    void onRestart(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    /**
     * Mirrors Activity.onActivityResult; data may be null when the result carries no Intent.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
