/*
 * Shared Robolectric setup that stands in for Unity before each test. It wipes the static state of
 * the plug-in classes and of the fake UnityPlayer and Localytics classes through reflection. It
 * registers a MAIN/LAUNCHER activity under the Unity player activity's name in the shadow package
 * manager, and it builds and resumes a plain activity to play Unity's part. That activity becomes
 * UnityPlayer.currentActivity and is passed to HCFramework.init. Tests call initPlugin again to
 * stand for a new launch inside the same application, and they use idle and sent to drain the main
 * looper and read what Unity was sent.
 */
package com.alvolor.hcframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alvolor.hcframework.iap.IapPlugin;
import com.alvolor.hcframework.localnotificationplugin.LocalNotificationPlugin;
import com.alvolor.hcframework.localytics.LocalyticsPlugin;
import com.alvolor.hcframework.network.NetworkChangeHandler;
import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.hcframework.utils.Utilities;
import com.localytics.android.Localytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;

/** Does Unity's part before each test: a launcher activity, currentActivity, HCFramework.init. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {

    /**
     * The Robolectric application, whose content resolver and system services tests seed and
     * inspect.
     */
    protected Application app;
    /**
     * Kept as a controller so tests can drive pause, stop and restart of Unity's activity.
     */
    protected ActivityController<Activity> unity;

    @Before
    public void initPlugin() throws Exception {
        // The plug-in keeps its state in static fields, which outlive Robolectric's Application.
        for (Class<?> c : new Class<?>[] {HCFramework.class, Utilities.class, IapPlugin.class,
                LocalNotificationPlugin.class, LocalyticsPlugin.class, NotificationManager.class,
                NetworkChangeHandler.class, UnityPlayer.class, Localytics.class}) {
            // getDeclaredFields returns only the fields of that class itself, so each class whose
            // statics matter must be listed above.
            for (Field f : c.getDeclaredFields()) {
                // Made accessible before the static check so that private fields can be read and
                // written as well.
                f.setAccessible(true);
                if (!Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Class<?> t = f.getType();
                // A static final field cannot be reassigned, so among those only collections are
                // emptied in place; other constants are left as they are.
                if (Modifier.isFinal(f.getModifiers())) {
                    if (Collection.class.isAssignableFrom(t)) {
                        ((Collection<?>) f.get(null)).clear();
                    }
                } else {
                    // Non-final statics go back to false, 0, a new empty ArrayList or null,
                    // according to their declared type.
                    f.set(null, t == boolean.class ? (Object) false : t == int.class ? (Object) 0
                            : t == ArrayList.class ? new ArrayList<>() : null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        // Registers the component with a MAIN/LAUNCHER filter so that a lookup of the package's
        // launcher activity resolves to it.
        ComponentName launcher = new ComponentName(app, "com.unity3d.player.UnityPlayerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // setup takes the activity through create, start and resume, as Unity's activity would be
        // when the plug-in starts.
        unity = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = unity.get();
        HCFramework.init(unity.get());
    }

    protected static void idle() {
        // Runs whatever is queued on the main looper, such as work started by sending a
        // PendingIntent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last value Unity received for the method, or null. */
    protected static String sent(String method) {
        String value = null;
        // Scans every message and keeps overwriting the match, so the last one for the method
        // wins; index 1 is compared as the method name and index 2 is returned as its payload.
        for (String[] message : UnityPlayer.receivedMessages) {
            if (message[1].equals(method)) {
                value = message[2];
            }
        }
        return value;
    }
}
