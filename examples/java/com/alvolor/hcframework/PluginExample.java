/*
 * Drives the plug-in's public calls in the order a Unity game would make them, inside one
 * Robolectric test. After each stage it prints what reached Unity and what Android was asked to
 * do. Two counters, printedMessages and printedCalls, record how much of
 * UnityPlayer.receivedMessages and Localytics.calls has been printed, so step and localytics print
 * only what is new since their last call. idle drains the main looper after any call whose work is
 * posted there, such as a fired alarm or a sent pending intent, so its effects show before
 * printing. HCFramework.init runs before every other plug-in call because UserDefaults reads the
 * context it stores.
 */
package com.alvolor.hcframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.alvolor.hcframework.iap.IapPlugin;
import com.alvolor.hcframework.localnotificationplugin.LocalNotificationPlugin;
import com.alvolor.hcframework.localytics.LocalyticsPlugin;
import com.alvolor.hcframework.network.NetworkChangeHandler;
import com.alvolor.hcframework.notification.KaFirebaseMessagingService;
import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.hcframework.utils.Utilities;
import com.google.firebase.messaging.RemoteMessage;
import com.localytics.android.Localytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Arrays;

/**
 * Plays Unity's part for the plug-in and no more: sets UnityPlayer.currentActivity, calls
 * HCFramework.init, then the plug-in's calls. Robolectric plays the device: alarms fire, taps
 * are sent, a network comes up. Prints what Unity receives and what Android got.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /**
     * Kept in a field so printNotifications can look up the notification service without being
     * handed the application.
     */
    private Application app;
    /**
     * Number of entries of UnityPlayer.receivedMessages that step has printed so far; it only
     * grows, so each message is printed once.
     */
    private int printedMessages;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The Unity game's launcher activity belongs to the host app, not to this library.
        ComponentName launcher = new ComponentName(app, "com.unity3d.player.UnityPlayerActivity");
        // Registering the activity together with a MAIN/LAUNCHER filter lets
        // getLaunchIntentForPackage find it, and the notification taps below need a launch intent
        // to open anything.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Puts a fixed ANDROID_ID into the secure settings before anything reads them.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978");

        // setup() takes the activity through create, start and resume; the controller is kept so
        // the activity can be paused, stopped and restarted later.
        ActivityController<Activity> unityActivity = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = unityActivity.get();
        // Set before init, because Utilities reads UnityPlayer.currentActivity during
        // HCFramework.init.
        UnityPlayer.currentActivity = activity;
        HCFramework.init(activity);
        step("HCFramework.init");

        // Billing. No Play Store here, so set-up answers BILLING_UNAVAILABLE.
        IapPlugin.initBilling("coins_100,coins_500", "remove_ads", "vip_monthly");
        // Drains the main looper so any set-up answer posted there is logged before the log is
        // searched.
        idle();
        // Only lines under the HCFramework tag that start with "Problem connection" are echoed;
        // printing none means no such line was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HCFramework")) {
            if (item.msg.startsWith("Problem connection")) {
                System.out.println("  billing set-up answer: " + item.msg);
            }
        }
        System.out.println("  billing ready: " + IapPlugin.isReady());
        // With billing unavailable, the buy and the queries below show how the plug-in answers
        // without a connection; their results are printed as returned.
        IapPlugin.buyProduct("coins_100");
        System.out.println("  restore(remove_ads): " + IapPlugin.restore("remove_ads")
                + ", price: " + IapPlugin.getLocalizedPrice("coins_100")
                + ", text: " + IapPlugin.getLocalizedPriceText("coins_100")
                + ", currency: " + IapPlugin.getPriceCurrencyCode("coins_100"));
        step("billing");

        // Local notifications.
        LocalNotificationPlugin.add(60, "Daily reward", "Your chest is ready");
        // Three alarms, 60, 3600 and 7200 seconds ahead; cancel(102) refers to one of their
        // request codes, which printAlarms reads from each alarm's saved intent.
        LocalNotificationPlugin.add(3600, "Energy full", "Come back and play");
        LocalNotificationPlugin.add(7200, "Event", "The event starts soon");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        printAlarms(alarms);
        LocalNotificationPlugin.cancel(102);
        System.out.println("  after cancel(102):");
        printAlarms(alarms);
        // getNextScheduledAlarm gives the earliest pending alarm; sending its operation delivers
        // the broadcast the system would send when it fires, and idle lets
        // LocalNotificationReceiver run.
        ShadowAlarmManager.ScheduledAlarm due = shadowOf(alarms).getNextScheduledAlarm();
        due.operation.send();
        idle();
        System.out.println("  alarm fired:");
        // printNotifications returns null when nothing was posted, so the tap below needs the
        // alarm to have posted a notification.
        Notification shown = printNotifications();
        PendingIntent tap = shown.contentIntent;
        tap.send();
        idle();
        // Robolectric records started activities instead of launching them; getNextStartedActivity
        // takes the next one off that record.
        Intent launch = shadowOf(app).getNextStartedActivity();
        System.out.println("  tap opens " + launch.getComponent().getClassName()
                + " with appLaunchType=" + launch.getStringExtra("appLaunchType"));
        // Unity reads how it was launched from its activity's intent.
        NotificationManager.handleTapNotification(launch);
        System.out.println("  isTapLocalNotification: " + Utilities.isTapLocalNotification());
        // cancelAll is checked on both sides: the scheduled alarms and the posted notifications
        // are printed again.
        LocalNotificationPlugin.cancelAll();
        System.out.println("  after cancelAll:");
        printAlarms(alarms);
        printNotifications();
        step("local notifications");

        // Push. The system hands a token and messages to the messaging service.
        KaFirebaseMessagingService service = Robolectric.buildService(KaFirebaseMessagingService.class).create().get();
        service.onNewToken("token-123");
        // The first message carries an ll entry and the second an hc entry, the two kinds named in
        // the print that follows.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Sale").addData("message", "Gems at half price")
                .addData("ll", "{\"ca\":42}").addData("type", "shop").addData("value", "gems").build());
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Support").addData("message", "New reply").addData("hc", "1").build());
        System.out.println("  pushed an ll message and an hc message:");
        // shown is now the last notification posted, so the tap sent below belongs to whichever
        // push was posted last.
        shown = printNotifications();
        shown.contentIntent.send();
        idle();
        // Takes the activity this tap started, the next one after the one taken for the local
        // notification.
        launch = shadowOf(app).getNextStartedActivity();
        System.out.println("  tap opens " + launch.getComponent().getClassName() + ", isTapPushNotification: "
                + Utilities.isTapPushNotificcation());
        // step runs both before and after EnableSystem, so whatever reaches Unity because of
        // EnableSystem appears under its own heading.
        step("push tapped, before EnableSystem");
        NotificationManager.EnableSystem();
        step("NotificationManager.EnableSystem");

        // Analytics. Uploading starts paused, so the token and events wait.
        LocalyticsPlugin.tagEvent("level_up", "{\"level\":\"3\"}");
        LocalyticsPlugin.tagEvent("purchase_opened", null);
        // localytics prints only the Localytics calls recorded since its previous call, so each
        // heading shows what that stage caused.
        localytics("while paused");
        LocalyticsPlugin.pauseDataUploading(false);
        LocalyticsPlugin.tagEvent("level_up", "{\"level\":\"4\"}");
        LocalyticsPlugin.enableDebugMode();
        localytics("after pauseDataUploading(false)");
        // The player leaves the game and comes back.
        unityActivity.pause().stop();
        // restart() goes through onRestart and onStart before resume, which the lifecycle callback
        // registered by init sees as the app coming back.
        unityActivity.restart().resume();
        localytics("after the app went to the background and back");

        // A network comes up.
        NetworkChangeHandler.getInstance().registerNetworkCallback(
                () -> System.out.println("  network callback: connected"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every callback the shadow connectivity manager holds is told a network is available, as
        // the system would report it; newInstance(1) makes a network with id 1.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        step("network");

        // Device helpers.
        Utilities utilities = Utilities.getInstance();
        System.out.println("  androidId=" + utilities.getAndroidId()
                + " browser=" + Utilities.getAndroidBrowser()
                + " refreshRate=" + Utilities.getRefreshRate()
                + " freeSpaceMB=" + Utilities.getFreeSpaceMB(false)
                + " memoryUsedMB=" + Utilities.getMemoryUsed());
        // The input has empty pieces between and after commas, so the printed list shows how
        // stringToList treats them.
        System.out.println("  networkConnected=" + utilities.isNetworkConnected()
                + " storeInstalled=" + Utilities.isPackageInstalled("com.android.vending")
                + " isDebug=" + utilities.isDebug()
                + " list=" + utilities.stringToList("a,,b,") + " joined=" + utilities.listToString(Arrays.asList("x", "y")));
        // The token is printed from inside the callback, whenever the callback is invoked.
        utilities.getFirebaseToken(token -> System.out.println("  firebase token: \"" + token + "\" hasPush="
                + Utilities.hasPushNotification()));
        step("utilities");
    }

    /**
     * Runs the tasks already posted to the main looper without moving its clock forward.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints the heading, then each Unity message not yet printed, as object.method(argument) from
     * the array's first three entries.
     */
    private void step(String name) {
        System.out.println("== " + name);
        while (printedMessages < UnityPlayer.receivedMessages.size()) {
            String[] message = UnityPlayer.receivedMessages.get(printedMessages++);
            System.out.println("  Unity received " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
    }

    /**
     * Each alarm's delay is shown in whole seconds; adding 500 ms before dividing rounds to the
     * nearest second, so an alarm 59600 ms ahead prints 60.
     */
    private void printAlarms(AlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("  alarm requestCode=" + intent.getIntExtra("requestCode", 0)
                    + " in " + (alarm.getTriggerAtMs() - System.currentTimeMillis() + 500) / 1000 + " s: "
                    + intent.getStringExtra("title"));
        }
    }

    /**
     * Prints the title and text of every posted notification and returns the last one, or null
     * when there are none.
     */
    private Notification printNotifications() {
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = null;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("  notification \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\": "
                    + notification.extras.getString(Notification.EXTRA_TEXT));
            last = notification;
        }
        if (last == null) {
            System.out.println("  no notifications");
        }
        return last;
    }

    /**
     * Number of entries of Localytics.calls already printed; kept apart from printedMessages
     * because the two lists grow independently.
     */
    private int printedCalls;

    private void localytics(String when) {
        System.out.println("== analytics " + when);
        while (printedCalls < Localytics.calls.size()) {
            System.out.println("  Localytics." + Localytics.calls.get(printedCalls++));
        }
    }
}
