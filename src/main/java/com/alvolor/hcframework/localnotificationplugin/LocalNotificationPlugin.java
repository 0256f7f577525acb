/*
 * Schedules local notifications as one-shot RTC_WAKEUP alarms that broadcast to
 * LocalNotificationReceiver, carrying the title, content and request code as intent extras. Each
 * add takes a new request code from the static currentId, which is also persisted in UserDefaults
 * so codes keep rising across process restarts. cancel rebuilds a PendingIntent with the same
 * receiver and request code to drop one alarm. cancelAll walks every code from DEFAULT_ID up to
 * the persisted one, clears notifications already shown and resets the counter.
 */
package com.alvolor.hcframework.localnotificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.utils.Utilities;

public class LocalNotificationPlugin {

  private static final String PREFERENCES_CURRENT_ID = "hcframework_local_notification_current_id";
  @SuppressWarnings("WeakerAccess")
  static final int DEFAULT_ID = 100;

  /**
   * Zero means the counter has not yet been loaded from UserDefaults in this process.
   */
  private static int currentId;

  public static void add(int delaySeconds, String title, String message) {

    try {
      Activity activity = Utilities.getInstance().getUnityActivity();

      AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

      // A new process goes on from the highest code persisted, so no pending alarm is replaced.
      // With none persisted the first add starts at DEFAULT_ID. Later adds take the next number,
      // giving request codes 100, 101, 102 and so on.
      if (currentId == 0) {
        currentId = UserDefaults.getInt(PREFERENCES_CURRENT_ID);
      }
      if (currentId == 0) {
        currentId = DEFAULT_ID;
      } else {
        currentId++;
      }

      Intent notificationIntent = new Intent(activity, LocalNotificationReceiver.class);
      notificationIntent.putExtra("title", title);
      notificationIntent.putExtra("content", message);
      notificationIntent.putExtra("requestCode", currentId);

      // FLAG_IMMUTABLE only exists from API 23 (M). FLAG_UPDATE_CURRENT makes a PendingIntent that
      // already uses this code take the new title and content extras.
      int flags = 0;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      } else {
        flags = PendingIntent.FLAG_UPDATE_CURRENT;
      }

      // The request code keeps each alarm's PendingIntent distinct, because intents that differ
      // only in extras would otherwise match one shared PendingIntent.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(
          activity,
          currentId,
          notificationIntent,
          flags
      );
      long start = System.currentTimeMillis();
      // The 1000L literal makes the product a long, so large delays cannot overflow int; for
      // example a delay of 90 gives now plus 90000 ms.
      start = start + delaySeconds * 1000L;
      alarmManager.set(AlarmManager.RTC_WAKEUP, start, pendingIntent);
      UserDefaults.putInt(PREFERENCES_CURRENT_ID, currentId);
      UserDefaults.synchronize();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Unlike add, this method has no try block, so exceptions reach the caller.
   */
  public static void cancel(int requestCode) {
    Activity activity = Utilities.getInstance().getUnityActivity();

    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    Intent notificationIntent = new Intent(activity, LocalNotificationReceiver.class);
    int flags = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    } else {
      flags = PendingIntent.FLAG_UPDATE_CURRENT;
    }

    // Extras are ignored when PendingIntents are matched, so a bare intent with the same receiver
    // and request code finds the scheduled alarm.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
        activity,
        requestCode,
        notificationIntent,
        flags
    );
    alarmManager.cancel(pendingIntent);
  }

  public static void cancelAll() {
    int currentId = UserDefaults.getInt(PREFERENCES_CURRENT_ID);
    // With a persisted value of 103 this cancels codes 100 through 103; a persisted value of 0
    // runs no iterations.
    for (int i = DEFAULT_ID; i <= currentId; i++) {
      cancel(i);
    }

    Activity activity = Utilities.getInstance().getUnityActivity();
    NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
    // The in-memory counter becomes DEFAULT_ID while 0 is persisted, so in this process the next
    // add increments it to 101 and persists 101.
    LocalNotificationPlugin.currentId = DEFAULT_ID;
    UserDefaults.putInt(PREFERENCES_CURRENT_ID, 0);
    UserDefaults.synchronize();
  }
}
