/*
 * Singleton that is itself an IActivityLifeCycle. Every step it receives is passed on unchanged to
 * each registered listener, in the order they registered. Null and duplicate registrations are
 * ignored, and this class offers no way to remove a listener. The copy-on-write list lets a
 * listener register another listener during a dispatch without a ConcurrentModificationException;
 * the newcomer misses that step and receives the later ones.
 */
package com.talvavia.life.core;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Process-wide fan-out of activity lifecycle steps: the Base*Activity classes report each step
 * here, and every registered IActivityLifeCycle receives it, in registration order.
 */
public final class ActivityLifeCycleManager implements IActivityLifeCycle {

    private final List<IActivityLifeCycle> mLifeCycles = new CopyOnWriteArrayList<>();

    public static ActivityLifeCycleManager getInstance() {
        return Holder.INSTANCE;
    }

    public void registerLifeCycle(IActivityLifeCycle lifeCycle) {
        // contains compares with equals, so a listener equal to one already registered is kept
        // only once.
        if (lifeCycle != null && !mLifeCycles.contains(lifeCycle)) {
            mLifeCycles.add(lifeCycle);
        }
    }

    @Override
    public void onCreate(Activity activity) {
        dispatch(lifeCycle -> lifeCycle.onCreate(activity));
    }

    @Override
    public void onRestart(Activity activity) {
        dispatch(lifeCycle -> lifeCycle.onRestart(activity));
    }

    @Override
    public void onStart(Activity activity) {
        dispatch(lifeCycle -> lifeCycle.onStart(activity));
    }

    @Override
    public void onResume(Activity activity) {
        dispatch(lifeCycle -> lifeCycle.onResume(activity));
    }

    @Override
    public void onPause(Activity activity) {
        dispatch(lifeCycle -> lifeCycle.onPause(activity));
    }

    @Override
    public void onStop(Activity activity) {
        dispatch(lifeCycle -> lifeCycle.onStop(activity));
    }

    @Override
    public void onDestroy(Activity activity) {
        dispatch(lifeCycle -> lifeCycle.onDestroy(activity));
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        dispatch(lifeCycle -> lifeCycle.onActivityResult(activity, requestCode, resultCode, data));
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        dispatch(lifeCycle -> lifeCycle.onRequestPermissionsResult(activity, requestCode, permissions, grantResults));
    }

    /**
     * The loop walks the snapshot taken when it starts. An exception from one listener escapes
     * here, and the listeners after it never receive that step.
     */
    private void dispatch(Consumer<IActivityLifeCycle> step) {
        for (IActivityLifeCycle lifeCycle : mLifeCycles) {
            step.accept(lifeCycle);
        }
    }

    /**
     * Lazy holder: the instance is built on the first getInstance, thread-safely, by class
     * initialisation.
     */
    private static final class Holder {
        private static final ActivityLifeCycleManager INSTANCE = new ActivityLifeCycleManager();
    }
}
