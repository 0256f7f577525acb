/*
 * Robolectric tests of LocalNotificationPlugin scheduling through AlarmManager, read back through
 * Robolectric's shadows. One test follows a single alarm to its notification and tap, and checks
 * that the launch intent marks a local-notification launch. The other checks the request-code
 * sequence, cancelling one alarm, recovering the counter from stored state, and cancelAll.
 */
package com.alvolor.hcframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.localnotificationplugin.LocalNotificationPlugin;
import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.hcframework.utils.Utilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class LocalNotificationTest extends PluginTestBase {

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private android.app.NotificationManager shown() {
        return (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Collects the requestCode extra from each scheduled alarm's intent, sorted ascending, with 0
     * for an alarm that lacks it, so tests can compare whole sets of codes.
     */
    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            codes.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("requestCode", 0));
        }
        codes.sort(null);
        return codes;
    }

    @Test
    public void alarmShowsNotificationWhoseTapMarksLocalLaunch() throws Exception {
        long now = System.currentTimeMillis();
        // The delay is in seconds: 60 gives a trigger at now + 60000 ms, checked with 1000 ms of
        // slack.
        LocalNotificationPlugin.add(60, "Reward", "Chest ready");
        ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);

        alarm.operation.send();
        idle();
        // The first request code, 100, also serves as the notification id.
        Notification notification = shadowOf(shown()).getNotification(100);
        assertEquals("Reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chest ready", notification.extras.getString(Notification.EXTRA_TEXT));

        notification.contentIntent.send();
        idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("local_notification", launch.getStringExtra("appLaunchType"));
        // Handing the started intent back reproduces an app launch from the tap.
        NotificationManager.handleTapNotification(launch);
        assertTrue(Utilities.isTapLocalNotification());
        assertFalse(Utilities.isTapPushNotificcation());
    }

    @Test
    public void requestCodesStartAt100AndCancelAllWalksTheStoredRange() throws Exception {
        LocalNotificationPlugin.add(60, "A", "a");
        LocalNotificationPlugin.add(120, "B", "b");
        LocalNotificationPlugin.add(180, "C", "c");
        assertEquals(List.of(100, 101, 102), codes());
        // Cancelling 101 removes only that alarm and leaves 100 and 102.
        LocalNotificationPlugin.cancel(101);
        assertEquals(List.of(100, 102), codes());

        // Firing the earliest alarm shows one notification, which cancelAll must remove later.
        shadowOf(alarms()).getNextScheduledAlarm().operation.send();
        idle();
        assertEquals(1, shadowOf(shown()).size());
        // A new process has lost the counter but keeps the alarms and the stored highest code,
        // so its next add goes on from there.
        ReflectionHelpers.setStaticField(LocalNotificationPlugin.class, "currentId", 0);
        LocalNotificationPlugin.add(240, "D", "d");
        // The stored highest code is 102, so the next add gets 103.
        assertEquals(103, (int) codes().get(codes().size() - 1));
        LocalNotificationPlugin.cancelAll();
        assertEquals(List.of(), codes());
        assertEquals(0, shadowOf(shown()).size());
        // cancelAll also resets the stored counter to 0.
        assertEquals(0, UserDefaults.getInt("hcframework_local_notification_current_id"));
    }
}
