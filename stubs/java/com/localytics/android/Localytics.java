/*
 * Each static method only logs its name and arguments under the tag "Localytics" and appends the
 * same text to calls. None of them does the Localytics SDK's work, such as sending analytics data
 * or registering for push.
 */
package com.localytics.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK, which is not served here. It holds only the static
 * members LocalyticsPlugin calls; each logs its call and records it, so examples and tests can read
 * what Localytics would have been told.
 */
public class Localytics {

    private static final String TAG = "Localytics";

    /** Each call in order, as "method argument, ...". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void record(String call) {
        Log.i(TAG, call);
        calls.add(call);
    }

    public static void integrate(Context context) {
        record("integrate");
    }

    public static void pauseDataUploading(boolean pause) {
        record("pauseDataUploading " + pause);
    }

    public static void registerPush() {
        record("registerPush");
    }

    public static void setPushRegistrationId(String registrationId) {
        record("setPushRegistrationId " + registrationId);
    }

    public static void tagPushReceivedEvent(Bundle extras) {
        record("tagPushReceivedEvent " + extras.getString("message"));
    }

    public static void setCustomDimension(int number, String value) {
        record("setCustomDimension " + number + ", " + value);
    }

    public static void setPrivacyOptedOut(boolean optedOut) {
        record("setPrivacyOptedOut " + optedOut);
    }

    public static void setCustomerId(String customerId) {
        record("setCustomerId " + customerId);
    }

    public static void openSession() {
        record("openSession");
    }

    public static void closeSession() {
        record("closeSession");
    }

    public static void upload() {
        record("upload");
    }

    public static void handleFirebaseMessage(Map<String, String> data) {
        record("handleFirebaseMessage " + data);
    }

    public static void handlePushNotificationOpened(Intent intent) {
        record("handlePushNotificationOpened " + (intent == null ? null : intent.getExtras()));
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        record("onNewIntent " + intent.getAction());
    }

    public static void setInAppMessageDisplayActivity(Activity activity) {
        record("setInAppMessageDisplayActivity");
    }

    public static void handleTestMode(Intent intent) {
        record("handleTestMode");
    }

    public static void dismissCurrentInAppMessage() {
        record("dismissCurrentInAppMessage");
    }

    public static void clearInAppMessageDisplayActivity() {
        record("clearInAppMessageDisplayActivity");
    }

    public static void tagEvent(String name, Map<String, String> attributes) {
        record("tagEvent " + name + " " + attributes);
    }

    public static void setTestModeEnabled(boolean enabled) {
        record("setTestModeEnabled " + enabled);
    }

    public static void enableLiveDeviceLogging() {
        record("enableLiveDeviceLogging");
    }
}
