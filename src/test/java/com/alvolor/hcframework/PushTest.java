/*
 * Delivers hand-built data messages to KaFirebaseMessagingService and checks what the system
 * notification manager shows and what Unity is sent. The push helper turns alternating keys and
 * values into a RemoteMessage, hands it to a freshly created service, and reads back the
 * notification under the id taken from the "id" key. The first test follows a tap from the
 * notification, through the launch intent, to the OnNotificationReceived message. That message is
 * held until NotificationManager.EnableSystem or an app resume and is sent once. The second test
 * covers when a message is shown or dropped according to its "hc" and "ll" keys and the Localytics
 * push setting, and which PendingIntent request code it gets.
 */
package com.alvolor.hcframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.alvolor.hcframework.localytics.LocalyticsPlugin;
import com.alvolor.hcframework.notification.KaFirebaseMessagingService;
import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.hcframework.utils.Utilities;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends PluginTestBase {

    /** Delivers a data message to the service and returns the notification shown under its id (0 by default), or null. */
    private Notification push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        int id = 0;
        // Arguments are read in key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
            // An "id" key also picks the notification to look up; for example "id", "7" makes the
            // helper read notification 7, and without the key it reads 0.
            id = data[i].equals("id") ? Integer.parseInt(data[i + 1]) : id;
        }
        Robolectric.buildService(KaFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
        // Returns null when nothing was posted under that id.
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    private static String title(Notification notification) {
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private static int requestCode(Notification notification) {
        // The request code the content PendingIntent was created with, as recorded by its shadow.
        return shadowOf(notification.contentIntent).getRequestCode();
    }

    @Test
    public void tapOpensAppAndReachesUnityOnEnableSystemThenOnResume() throws Exception {
        Notification notification = push("title", "Sale", "message", "Half price", "ll", "{}", "type", "shop", "value", "gems", "id", "7");
        assertEquals("Sale", title(notification));
        // Sending the content intent and draining the looper starts the launch activity, which
        // carries the message's type extra.
        notification.contentIntent.send();
        idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("shop", launch.getStringExtra("type"));
        assertTrue(Utilities.isTapPushNotificcation());
        // The tap is recorded but Unity hears nothing until the system is enabled.
        assertNull(sent("OnNotificationReceived"));

        NotificationManager.EnableSystem();
        // Enabling delivers the held tap with ID 7 and CustomData built from the type and value
        // keys as {"Type":"shop","Value":"gems"}.
        assertEquals(7, new JSONObject(sent("OnNotificationReceived")).getInt("ID"));
        assertEquals("{\"Type\":\"shop\",\"Value\":\"gems\"}",
                new JSONObject(sent("OnNotificationReceived")).getString("CustomData"));

        // A second tap after enabling is again held back, and delivered on resume.
        UnityPlayer.receivedMessages.clear();
        notification.contentIntent.send();
        idle();
        assertNull(sent("OnNotificationReceived"));
        // One pause followed by two resumes yields exactly one message, so the second resume finds
        // nothing left to send.
        NotificationManager.OnApplicationPause();
        NotificationManager.OnApplicationResume();
        NotificationManager.OnApplicationResume();
        assertEquals(1, UnityPlayer.receivedMessages.size());
    }

    @Test
    public void shownOrDroppedByHcLlAndSettingWithRequestCodeFromCa() {
        // A message with "hc" set to 1 posts nothing under id 0.
        assertNull(push("title", "support", "hc", "1"));
        // The "ca" field of the "ll" JSON becomes the request code, 42 here.
        Notification localytics = push("title", "ll", "ll", "{\"ca\":42}");
        assertEquals(42, requestCode(localytics));

        LocalyticsPlugin.setEnablePushNotification(false);
        // With Localytics push off, the "ll" message is dropped: id 0 still holds the earlier
        // notification titled "ll".
        assertEquals("ll", title(push("title", "ll off", "ll", "{\"ca\":43}")));
        Notification plain = push("title", "plain");
        assertEquals("plain", title(plain));
        // Without a "ca" value the request code is 1.
        assertEquals(1, requestCode(plain));

        LocalyticsPlugin.setEnablePushNotification(true);
        // With push on again, "ll" that is not JSON still gets shown, with the default request
        // code 1.
        Notification broken = push("title", "ll on", "ll", "not json");
        assertEquals("ll on", title(broken));
        assertEquals(1, requestCode(broken));
    }
}
