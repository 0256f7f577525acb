/*
 * Posts notifications built from a Bundle and queues the intents of tapped notifications until
 * they can be forwarded to Unity. show builds a notification whose tap sends a broadcast to
 * NotificationClickHandler carrying the bundle and request code. onClick appends intents to a
 * static list. SendPendingLocalNotificationIntents turns each queued intent into a JSON message
 * for the "NotificationController" object and clears the list; it runs on EnableSystem, and again
 * on each resume once enabled. All state is static and shared by every caller.
 */
package com.alvolor.hcframework.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.alvolor.hcframework.utils.Utilities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager {
    /**
     * Set only by EnableSystem and never cleared here, so every resume after the first enable
     * flushes the queue.
     */
    private static boolean enabled = false;
    private static boolean paused = false;

    private static final String NOTIFICATION_CHANNEL_ID = "com.alvolor.hcframework.notification";
    private static final String NOTIFICATION_CHANNEL_NAME = "Notification";

    /**
     * Tapped-notification intents waiting for delivery to Unity; the list is filled by onClick and
     * emptied by SendPendingLocalNotificationIntents.
     */
    private static ArrayList<Intent> localNotificationIntents = new ArrayList<Intent>();

    public static void EnableSystem() {
        enabled = true;
        SendPendingLocalNotificationIntents();
    }

    public static void show(Context context, Bundle bundle, int requestCode){
        int identifier;
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) {
            return;
        }

        // The id decides which posted notification is replaced: pushes without a usable "id" all
        // get 0, so each one replaces the previous notification.
        int id = getId(bundle);

        String title = bundle.getString("title");
        String message = bundle.getString("message");

        Intent notificationClickIntent =  new Intent(context, NotificationClickHandler.class);
        notificationClickIntent.putExtra("request_code", requestCode);
        // PendingIntent matching ignores extras, so the title-based action keeps pending intents
        // apart; with FLAG_UPDATE_CURRENT, two pushes titled "Sale" with request code 1 share one
        // pending intent, and tapping the older one delivers the newer extras.
        notificationClickIntent.setAction("notification_title_" + title);
        notificationClickIntent.putExtras(bundle);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Newer Android versions require the mutability to be stated explicitly; the intent is
            // never changed after it is sent, so it is made immutable.
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, notificationClickIntent, flag);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Icons are looked up by resource name at runtime; getIdentifier returns 0 when the
            // named resource does not exist.
            identifier = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        }else{
            identifier = context.getResources().getIdentifier("app_icon", "mipmap", context.getPackageName());
        }


        // Android N and newer use the platform builder; M and older fall back to
        // NotificationCompat.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(identifier)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Runs on every show; creating a channel that already exists does not make a
                // duplicate.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }

            Notification notification = builder.build();
            notificationManager.notify(id, notification);
        }
        else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(identifier)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            notificationManager.notify(id, builder.build());
        }


    }

    /**
     * Only queues the intent, even when enabled; it is sent at the next EnableSystem call or
     * resume.
     */
    public static void onClick(Intent intent) {
        NotificationManager.localNotificationIntents.add(intent);
    }

    public static void OnApplicationResume() {
        // The paused flag is recorded, but sending depends only on enabled.
        NotificationManager.paused = false;
        if(NotificationManager.enabled){
            NotificationManager.SendPendingLocalNotificationIntents();
        }
    }

    public static void OnApplicationPause() {
        NotificationManager.paused = true;
    }

    private static void SendPendingLocalNotificationIntents() {
        for(Intent intent : NotificationManager.localNotificationIntents){
            NotificationManager.SendUnityNotificationMessage(intent);
        }
        // Clearing after the loop means each queued intent is sent once per flush.
        NotificationManager.localNotificationIntents.clear();
    }

    private static void SendUnityNotificationMessage(Intent intent) {
        String message = NotificationManager.createJSONStringFromIntent(intent);
        // Unity receives the JSON text as the argument of OnNotificationReceived on the
        // "NotificationController" object.
        Utilities.getInstance().UnitySendMessage("NotificationController", "OnNotificationReceived", message);
    }

    private static JSONObject createJSONObjectFromIntent(Intent intent){
        JSONObject jsonObject = new JSONObject();
        try {
            // With extras id "7", type "url" and value "x", the result is
            // {"ID":7,"CustomData":"{\"Type\":\"url\",\"Value\":\"x\"}"}; CustomData is nested
            // JSON encoded as a string, and it is "{}" unless both type and value are present.
            jsonObject.put("ID", getId(intent.getExtras()));
            JSONObject customDataObject = new JSONObject();
            String type = intent.getStringExtra("type");
            String value = intent.getStringExtra("value");
            if(type != null && value != null){
                customDataObject.put("Type", type);
                customDataObject.put("Value", value);
            }
            jsonObject.put("CustomData", customDataObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Push data arrives as String values, which Bundle.getInt does not convert, so the id is read
     * as an int or as a numeric String. Anything else gives 0.
     */
    private static int getId(Bundle bundle) {
        Object id = bundle == null ? null : bundle.get("id");
        try {
            return id == null ? 0 : Integer.parseInt(id.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String createJSONStringFromIntent(Intent intent){
        JSONObject jsonObject = NotificationManager.createJSONObjectFromIntent(intent);
        if(jsonObject == null){
            return "{}";
        }
        return jsonObject.toString();
    }

    public static void handleTapNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        // The local-tap flag is set only when appLaunchType equals "local_notification"; the
        // push-tap flag is set when the extras carry an "hc" or "ll" key, the same keys that mark
        // pushes on arrival.
        Utilities.setIsTapLocalNotification(extras.containsKey("appLaunchType") && extras.getString("appLaunchType").equals("local_notification"));
        Utilities.setIsTapPushNotification(extras.containsKey("hc") || extras.containsKey("ll"));
    }
}
