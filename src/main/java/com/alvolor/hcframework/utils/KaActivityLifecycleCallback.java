/*
 * Counts the activities that are currently started so that Localytics hears about app-level start
 * and stop once, not once per screen. onActivityStarted calls its start hook only when the count
 * goes from zero to one. onActivityStopped calls its stop hook only when the count falls back to
 * zero. Every resume and pause is passed straight through.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.alvolor.hcframework.localytics.LocalyticsPlugin;

public class KaActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    private final String TAG = "HCFramework";
    /**
     * Number of activities between onStart and onStop; when one activity opens another, the new
     * one starts before the old one stops, so the count goes 1, 2, 1 and never touches zero.
     */
    private int mActivityCounter = 0;

    private boolean isAppInForeground() {
        return mActivityCounter > 0;
    }

    private void incrementActivityCounter() {
        mActivityCounter++;
    }

    private void decrementActivityCounter() {
        // Keeps the count from going negative when a stop arrives without a matching start.
        if (mActivityCounter > 0) {
            mActivityCounter--;
        } else {
            Log.e(TAG, "Something is wrong, please fix.");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Checked before the increment so that only the zero-to-one step counts as entering the
        // foreground.
        if (!isAppInForeground()) {
            LocalyticsPlugin.onActivityStarted(activity);
        }
        incrementActivityCounter();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LocalyticsPlugin.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LocalyticsPlugin.onActivityPaused();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decrement first, so the check below sees the count after this activity left.
        decrementActivityCounter();
        if (isAppInForeground()) {
            return;
        }
        LocalyticsPlugin.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
