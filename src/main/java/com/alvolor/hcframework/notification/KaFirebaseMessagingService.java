/*
 * Receives Firebase Cloud Messaging tokens and messages, and turns data messages into local
 * notifications. New tokens are forwarded to LocalyticsPlugin. Each message's data map is copied
 * into a Bundle and filtered by its "hc" and "ll" keys. Messages that pass are reported to
 * Localytics when they carry a message, then handed to NotificationManager.show with a request
 * code read from the "ll" payload. The static helpers take an explicit context, so they can be
 * called without a service instance.
 */
package com.alvolor.hcframework.notification;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvolor.hcframework.localytics.LocalyticsPlugin;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KaFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "HCFramework";
    /**
     * Fallback request code, used when the bundle has no "ll" entry or its "ca" value cannot be
     * read.
     */
    private static final int NON_EXISTING_REQUEST_CODE = 1;
    public KaFirebaseMessagingService() {

    }

    @Override
    public void onNewToken(String pushRegistrationId){
        super.onNewToken(pushRegistrationId);
        Log.i(TAG, "KaFirebaseMessagingService.onNewToken: "+pushRegistrationId);
        setFirebaseToken(pushRegistrationId);
    }

    public static void setFirebaseToken(String pushRegistrationId){
        LocalyticsPlugin.setPushRegistraionId(pushRegistrationId);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        handleFirebaseMessage(getApplicationContext(), remoteMessage);
    }

    public static void handleFirebaseMessage(Context context, RemoteMessage remoteMessage) {
        Bundle bundle = createBundleFromMap(remoteMessage.getData());
        // Any message with an "hc" key is dropped here without a notification, whatever else it
        // contains.
        boolean isHCPush = bundle.containsKey("hc");
        if(isHCPush){
            return;
        }

        boolean isLLPush = bundle.containsKey("ll");
        // Messages with "ll" are shown only while LocalyticsPlugin reports push enabled; messages
        // with neither key are always shown.
        if(isLLPush && !LocalyticsPlugin.isPushEnabled()){
            return;
        }
        showNotification(context, bundle);
    }

    private static void showNotification(Context context, Bundle bundle){
        trackPushMessage(bundle);
        NotificationManager.show(context, bundle, getRequestCode(bundle));
    }

    private static Bundle createBundleFromMap(Map<String, String> map){
        // A null data map becomes an empty bundle, so the containsKey checks that follow still
        // work.
        if(map == null){
            return new Bundle(0);
        }
        Bundle bundle = new Bundle(map.size());
        for(Map.Entry<String, String> entry : map.entrySet()){
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    private static void trackPushMessage(Bundle bundle){
        String message = bundle.getString("message");
        // Tracking is skipped when "message" is missing or empty, but the notification is still
        // shown.
        if(TextUtils.isEmpty(message)){
            return;
        }
        LocalyticsPlugin.tagPushReceivedEvent(bundle);
    }

    private static int getRequestCode(Bundle bundle){
        if (bundle == null) return NON_EXISTING_REQUEST_CODE;
        boolean isLocalyticsBundle = bundle.containsKey("ll");
        if (!isLocalyticsBundle) {
            return NON_EXISTING_REQUEST_CODE; // assume requestCode does not exist
        }
        int requestCode = NON_EXISTING_REQUEST_CODE;
        try {
            // "ll" holds a JSON string whose "ca" integer becomes the request code, so {"ca":42}
            // gives 42; malformed JSON or a missing "ca" is logged and falls back to 1.
            JSONObject jsonObject = new JSONObject(bundle.getString("ll"));
            requestCode = jsonObject.getInt("ca");
        } catch (JSONException e) {
            Log.e(TAG, "getRequestCode error=" + e.getMessage());
        }
        return requestCode;
    }

}
