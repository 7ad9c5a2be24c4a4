/*
 * IHook whose every callback returns at once. A caller holding an IHook can therefore invoke it at
 * each lifecycle step unconditionally, and nothing changes. None of the arguments is used or kept.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The hook used when the build has no com.wejoy.weland.delegate.UnityHookImpl: does nothing.
 */
public class EmptyHook implements IHook {

    @Override
    public void attachBaseContext(Activity activity, Context base) {
    }

    /**
     * The UnityPlayer is not stored, so this hook keeps no reference that could outlive the
     * activity.
     */
    @Override
    public void onCreate(Bundle bundle, UnityPlayer unityPlayer) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
    }
}
