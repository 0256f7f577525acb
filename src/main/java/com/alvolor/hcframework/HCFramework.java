package com.alvolor.hcframework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.alvolor.hcframework.localytics.LocalyticsPlugin;
import com.alvolor.hcframework.utils.KaActivityLifecycleCallback;
import com.alvolor.hcframework.utils.Utilities;

/**
 * The plug-in's entry point, called by Unity first with its activity. It starts the parts that
 * nothing else starts, and keeps the application context for the parts that need one.
 */
public class HCFramework {

    private static HCFramework instance = null;

    private Context context;

    public static HCFramework getInstance() {
        if (instance == null) {
            instance = new HCFramework();
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public static void init(Activity activity) {
        HCFramework framework = getInstance();
        Application application = activity.getApplication();

        // Utilities reads UnityPlayer.currentActivity here, so a later call picks up a recreated
        // activity.
        Utilities.getInstance().init(application);

        // The rest runs once per process: a second lifecycle callback would count every activity
        // twice.
        if (framework.context != null) {
            return;
        }

        // Set first, because UserDefaults (read by LocalyticsPlugin.init) stores through it.
        framework.context = application;
        LocalyticsPlugin.init(application);

        KaActivityLifecycleCallback lifecycleCallback = new KaActivityLifecycleCallback();
        application.registerActivityLifecycleCallbacks(lifecycleCallback);
        // Unity's activity started before the callback was registered. Counting it here keeps the
        // counter from reporting a stop when another activity opens over it.
        lifecycleCallback.onActivityStarted(activity);
    }
}
