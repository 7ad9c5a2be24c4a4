/*
 * Callback set that mirrors the Activity lifecycle for a pluggable hook. Each method takes the
 * same arguments as the matching Activity method, except that onCreate also receives the
 * UnityPlayer, so a hook can work with the running game view.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Extension point of MyActivity: each step of its life is handed to the hook after MyActivity's own
 * work. A build may ship com.wejoy.weland.delegate.UnityHookImpl; without it EmptyHook is used.
 */
public interface IHook {

    /**
     * Gets the activity and the base context it is attaching, as in Activity.attachBaseContext.
     */
    void attachBaseContext(Activity activity, Context base);

    void onCreate(Bundle bundle, UnityPlayer unityPlayer);

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onPause();

    void onResume();

    void onStart();

    void onStop();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onBackPressed();

    void onDestroy();
}
