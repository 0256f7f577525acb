package com.alvolor.hcframework.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the tap on a notification posted by NotificationManager.show: queues it for Unity,
 * marks the launch, then opens the app.
 */
public class NotificationClickHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager.onClick(intent);
        NotificationManager.handleTapNotification(intent);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            return;
        }

        // The push data goes along, so the activity's intent carries what
        // LocalyticsPlugin.onActivityResumed hands to Localytics. A receiver has no task to start
        // the activity in.
        launchIntent.putExtras(intent);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(launchIntent);
    }
}
