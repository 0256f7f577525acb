package com.alvolor.hcframework.localnotificationplugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvolor.hcframework.utils.Utilities;

/**
 * Receives the alarms that LocalNotificationPlugin.add schedules and shows their notification. A
 * tap opens the app with appLaunchType "local_notification".
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String title = intent.getStringExtra("title");
    String content = intent.getStringExtra("content");
    int requestCode = intent.getIntExtra("requestCode", LocalNotificationPlugin.DEFAULT_ID);

    // The request code also numbers the notification, so each alarm shows its own. Without a
    // launch intent the pending intent is null and the notification opens nothing.
    PendingIntent pendingIntent = Utilities.getInstance()
        .getNotificationPendingIntent(context, "local_notification", requestCode);
    Utilities.buildNotification(context, title, content, pendingIntent, requestCode);
  }
}
