/*
 * An AppCompatActivity base class that mirrors its lifecycle, activity results and permission
 * results to ActivityLifeCycleManager and passes itself along. Every override first runs the
 * AppCompat behaviour through super and then notifies the manager. Registered channel objects,
 * such as each ChannelPlatform's IChannelMain, thus follow this screen. Subclasses that override
 * these methods must call super, or the manager misses that event.
 */
package com.talvavia.biz.channel.combine.lifecycle;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talvavia.life.core.ActivityLifeCycleManager;

public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // AppCompat must finish super.onCreate before anything else touches the Activity, so the
        // manager is told afterwards.
        super.onCreate(savedInstanceState);

        ActivityLifeCycleManager.getInstance().onCreate(this);
    }

    @Override
    protected void onStart() {

        super.onStart();

        ActivityLifeCycleManager.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        ActivityLifeCycleManager.getInstance().onRestart(this);
    }

    @Override
    protected void onResume() {

        super.onResume();

        ActivityLifeCycleManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {

        super.onPause();

        ActivityLifeCycleManager.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {

        super.onStop();

        ActivityLifeCycleManager.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        ActivityLifeCycleManager.getInstance().onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The super call lets FragmentActivity deliver results meant for its fragments. The
        // manager then receives every result anyway.
        ActivityLifeCycleManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The manager receives the same arrays after super has routed them to any fragment.
        ActivityLifeCycleManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
