/*
 * Wraps Localytics SDK calls in static methods gated by shared flags. init integrates the SDK with
 * uploading paused unless an opt-out was stored. While uploading is paused, a push token and a new
 * intent are held in fields and tagged events are persisted in UserDefaults. Calling
 * pauseDataUploading(false) runs postInitialization, which sets the customer id, opens a session,
 * replays those caches and uploads, once per process. Activity lifecycle hooks open and close
 * sessions and manage in-app messages only when initialized and unpaused. The push preference is
 * stored and turned into a subscription change on the Firebase "news" topic.
 */
package com.alvolor.hcframework.localytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.utils.DebugLog;
import com.alvolor.hcframework.utils.Utilities;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LocalyticsPlugin {

  private static final String TAG = "HCFramework";
  private static final String ENABLE_LOCALYTICS_PUSH_KEY = "ALVOLOR_ENABLE_LOCALYTICS_PUSH";
  private static final String LOCALYTICS_OPT_OUT_KEY = "ALVOLOR_LOCALYTICS_OPT_OUT";
  private static final String LOCALYTICS_EVENT_CACHE_KEY = "ALVOLOR_LOCALYTICS_EVENT_CACHE";
  /**
   * Kept even when init returns early for an opt-out, so setPrivacyOptedOut can run init later.
   */
  private static Context context;
  /**
   * Set true by init. While true, push tokens, new intents and events are cached instead of sent.
   */
  private static boolean mUploadingPaused;
  private static boolean mIsInitialized;
  /**
   * Becomes true only at the end of a completed postInitialization and blocks any repeat.
   */
  private static boolean mIsPostInitialized;
  private static boolean mDidRegisterForPush;
  /**
   * Each cache holds only the latest value; a later token, activity or intent overwrites the
   * earlier one.
   */
  private static String mCachedPushToken;
  private static Intent mCachedIntent;
  private static Activity mCachedActivity;

  public static void init(Application app) {
    // A stored opt-out skips setup, so mIsInitialized stays false and every guarded call becomes a
    // no-op until setPrivacyOptedOut(false) sets up with the context kept here.
    context = app;
    boolean isOptOut = UserDefaults.getBoolean(LOCALYTICS_OPT_OUT_KEY, false);
    if (isOptOut) {
      return;
    }

    mUploadingPaused = true;
    Localytics.pauseDataUploading(true);
    Localytics.integrate(context);
    mIsInitialized = true;
  }

  public static void setPushRegistraionId(String registrationId) {
    if (!mIsInitialized) {
      return;
    }

    // A null id asks Localytics to register for push itself, at most once per process.
    if (registrationId == null) {
      if (!mDidRegisterForPush) {
        mDidRegisterForPush = true;
        Localytics.registerPush();
      }

      return;
    }

    if (mUploadingPaused) {
      //cache the push token until uploading resumes
      mCachedPushToken = registrationId;
      return;
    }

    if (context == null) {
      return;
    }

    Localytics.integrate(context);
    Localytics.setPushRegistrationId(registrationId);
  }

  public static void tagPushReceivedEvent(Bundle bundleExtras) {
    if (!mIsInitialized) {
      return;
    }

    Localytics.tagPushReceivedEvent(bundleExtras);
  }

  public static void setCustomDimension(int number, String value) {
    if (!mIsInitialized) {
      return;
    }

    Localytics.setCustomDimension(number, value);
  }

  public static void setPrivacyOptedOut(boolean isOptedOut) {
    if (!mIsInitialized) {
      // An opt-out stored at an earlier launch skipped init. Opting back in clears it and sets up.
      if (isOptedOut || context == null) {
        return;
      }
      UserDefaults.putBoolean(LOCALYTICS_OPT_OUT_KEY, false);
      // The key was just cleared, so init goes on to integrate and sets mIsInitialized, with
      // uploading paused.
      init((Application) context);
    }

    // When already initialized, both opting out and opting in are forwarded and persisted, so a
    // stored opt-out makes the next launch's init skip setup.
    Localytics.setPrivacyOptedOut(isOptedOut);

    UserDefaults.putBoolean(LOCALYTICS_OPT_OUT_KEY, isOptedOut);
    UserDefaults.synchronize();
  }

  /**
   * Runs whether or not init succeeded; postInitialization then returns early when not
   * initialized.
   */
  public static void pauseDataUploading(boolean pause) {
    mUploadingPaused = pause;
    Localytics.pauseDataUploading(pause);

    if (!mUploadingPaused) {
      postInitialization();
    }
  }

  public static void postInitialization() {
    if (mIsPostInitialized) {
      return;
    }

    // Returning here leaves mIsPostInitialized false, so a later unpause can still run the
    // post-setup.
    if (!mIsInitialized) {
      return;
    }

    Localytics
        .setCustomerId(Utilities.getInstance().getAndroidId());

    Localytics.openSession();
    if (mCachedPushToken != null) {
      Localytics.setPushRegistrationId(mCachedPushToken);
      mCachedPushToken = null;
    }

    // When reached through pauseDataUploading(false), uploading is already unpaused, so
    // onNewIntent handles the intent rather than caching it again.
    if (mCachedIntent != null && mCachedActivity != null) {
      onNewIntent(mCachedActivity, mCachedIntent);

      mCachedActivity = null;
      mCachedIntent = null;
    }

    Set<String> eventSet = UserDefaults.getStringSet(LOCALYTICS_EVENT_CACHE_KEY);
    if (eventSet != null && eventSet.size() > 0) {
      // Each cached string is a JSON object with Name and Attributes keys; the whole cache is
      // removed after replay.
      for (String eventString : eventSet) {
        Map<String, String> event = convertJSONToMap(eventString);
        tagEvent(event);
      }

      UserDefaults.remove(LOCALYTICS_EVENT_CACHE_KEY);
      UserDefaults.synchronize();
    }

    Localytics.upload();

    mIsPostInitialized = true;
  }

  public static void setEnablePushNotification(boolean enable) {
    try {
      UserDefaults.putBoolean(ENABLE_LOCALYTICS_PUSH_KEY, enable);
      UserDefaults.synchronize();

      if (enable) {
        // Enabling unsubscribes from "news" and disabling subscribes. The preference is saved
        // first, and the listeners only log a failed change.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("news")
            .addOnCompleteListener(new OnCompleteListener<Void>() {
              @Override
              public void onComplete(Task<Void> task) {
                if (!task.isSuccessful()) {
                  DebugLog.d(TAG, "news" + " unsubscribe failed");
                }
              }
            });
      } else {
        FirebaseMessaging.getInstance().subscribeToTopic("news")
            .addOnCompleteListener(new OnCompleteListener<Void>() {
              @Override
              public void onComplete(Task<Void> task) {
                if (!task.isSuccessful()) {
                  DebugLog.d(TAG, "news" + " subscribe failed");
                }
              }
            });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static boolean isPushEnabled() {
    // Reports true when no preference has been stored.
    return UserDefaults.getBoolean(ENABLE_LOCALYTICS_PUSH_KEY, true);
  }

  /**
   * Not gated by mIsInitialized, unlike the other Localytics calls.
   */
  public static void handleFirebaseMessage(Map<String, String> data) {
    Localytics.handleFirebaseMessage(data);
  }

  public static void handlePushNotificationOpened(Intent intent) {
    if (intent == null) {
      return;
    }

    if (!mIsInitialized) {
      return;
    }

    Localytics.handlePushNotificationOpened(intent);
  }

  public static void onActivityStarted(Activity activity) {
    if (!mIsInitialized) {
      return;
    }

    // Lifecycle hooks do nothing while paused; the first session is opened by postInitialization.
    if (mUploadingPaused) {
      return;
    }

    Localytics.openSession();
    Localytics.upload();
  }

  public static void onActivityResumed(Activity activity) {
    if (!mIsInitialized) {
      return;
    }

    if (mUploadingPaused) {
      return;
    }

    Localytics.setInAppMessageDisplayActivity(activity);
    Localytics.handleTestMode(activity.getIntent());
    Localytics.handlePushNotificationOpened(activity.getIntent());
  }

  public static void onActivityPaused() {
    if (!mIsInitialized) {
      return;
    }

    if (mUploadingPaused) {
      return;
    }

    Localytics.dismissCurrentInAppMessage();
    Localytics.clearInAppMessageDisplayActivity();
  }

  public static void onActivityStopped(Activity activity) {
    if (!mIsInitialized) {
      return;
    }

    if (mUploadingPaused) {
      return;
    }

    Localytics.closeSession();
    Localytics.upload();
  }

  public static void onNewIntent(Activity activity, Intent intent) {
    if (!mIsInitialized) {
      return;
    }

    if (mUploadingPaused) {
      mCachedActivity = activity;
      mCachedIntent = intent;
      return;
    }

    handlePushNotificationOpened(intent);
    Localytics.onNewIntent(activity, intent);
  }

  private static void tagEvent(Map<String, String> eventData) {
    if (!mIsInitialized) {
      return;
    }

    String name = eventData.get("Name");
    String attributesString = eventData.get("Attributes");
    // Any exception while parsing is caught in convertJSONToMap, so a missing or invalid
    // attributes string gives an empty map.
    HashMap<String, String> attributes = convertJSONToMap(attributesString);

    StringBuilder log = new StringBuilder("TagEvent : " + name + "\n" + "Attributes: ");
    for (Map.Entry<String, String> entry : attributes.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      log.append("Key : ").append(key).append(" , Value : ").append(value).append("\n");
    }
    DebugLog.d(TAG, log.toString());

    Localytics.tagEvent(name, attributes);
  }

  public static void tagEvent(String name, String attributesString) {
    if (!mIsInitialized) {
      return;
    }

    Map<String, String> event = new HashMap<>();
    event.put("Name", name);
    event.put("Attributes", attributesString);

    // For example, name "level_up" with attributes "{\"level\":\"3\"}" is stored as
    // {"Name":"level_up","Attributes":"{\"level\":\"3\"}"}, keeping the attributes as a string for
    // a second parse on replay.
    String eventString = new JSONObject(event).toString();

    if (mUploadingPaused) {
      // Passes 50 as the limit for the cached event set.
      UserDefaults.addToStringSet(LOCALYTICS_EVENT_CACHE_KEY, eventString, 50);
      UserDefaults.synchronize();
    } else {
      tagEvent(event);
    }
  }

  public static boolean isInitialized() {
    return mIsInitialized;
  }

  public static boolean isPostInitialized() {
    return mIsPostInitialized;
  }

  private static HashMap<String, String> convertJSONToMap(String json) {
    HashMap<String, String> map = new HashMap<>();
    try {
      JSONObject jsonObject = new JSONObject(json);
      for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
        String key = iter.next();
        // getString turns non-string values into text, so a number 3 becomes "3" and a nested
        // object becomes its JSON text.
        String value = jsonObject.getString(key);

        map.put(key, value);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return map;
  }

  public static void enableDebugMode() {
    if (!mIsInitialized) {
      return;
    }

    // Debug mode turns on test mode as well as the live logging that enableLiveMonitor alone
    // enables.
    Localytics.setTestModeEnabled(true);
    Localytics.enableLiveDeviceLogging();
  }

  public static void enableLiveMonitor() {
    if (!mIsInitialized) {
      return;
    }

    Localytics.enableLiveDeviceLogging();
  }
}
