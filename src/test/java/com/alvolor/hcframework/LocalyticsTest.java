/*
 * Checks how LocalyticsPlugin holds work while uploading is paused or privacy is opted out, and
 * when it forwards that work, by reading the fake Localytics SDK's record of calls, one string per
 * call, in Localytics.calls. The first test queues a push token, two intents and some events while
 * paused. It then unpauses and expects each to be replayed once, with the intents reduced to the
 * latest and an upload at the end. The second test shows an opt-out outliving a second run of
 * initPlugin until the user opts in again. The third drives two activities' lifecycles to show
 * that sessions open and close only when the app leaves or returns to the foreground.
 */
package com.alvolor.hcframework;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.localytics.LocalyticsPlugin;
import com.alvolor.hcframework.notification.KaFirebaseMessagingService;
import com.localytics.android.Localytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

public class LocalyticsTest extends PluginTestBase {

    /**
     * Counts exact matches of one recorded call, so a call that was forwarded twice shows up as 2
     * rather than passing unnoticed.
     */
    private static int count(String call) {
        return Collections.frequency(Localytics.calls, call);
    }

    @Test
    public void pausedTokenIntentAndEventsAreReplayedOnceOnResume() {
        // The base setup's HCFramework.init leaves exactly these two calls, and uploads start
        // paused; the size check below shows nothing was added after them while paused.
        assertEquals(List.of("pauseDataUploading true", "integrate"), Localytics.calls);
        // The customer id expected after unpausing comes from this ANDROID_ID value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "id-1");
        // The token arrives through the messaging service's onNewToken and must wait for the
        // unpause before reaching the SDK.
        Robolectric.buildService(KaFirebaseMessagingService.class).create().get().onNewToken("tok");
        LocalyticsPlugin.onNewIntent(unity.get(), new Intent("first"));
        LocalyticsPlugin.onNewIntent(unity.get(), new Intent("second"));
        // The same event with the same attributes is tagged twice here, yet only one matching
        // tagEvent is expected after replay; the JSON attributes arrive as a map printed {n=3},
        // and null attributes as {}.
        LocalyticsPlugin.tagEvent("level", "{\"n\":\"3\"}");
        LocalyticsPlugin.tagEvent("level", "{\"n\":\"3\"}");
        LocalyticsPlugin.tagEvent("shop", null);
        // Still only the two calls from init: the token, both intents and all three events were
        // held back.
        assertEquals(2, Localytics.calls.size());

        LocalyticsPlugin.pauseDataUploading(false);
        assertEquals(1, count("setCustomerId id-1"));
        assertEquals(1, count("setPushRegistrationId tok"));
        // Of the two intents only the second is replayed.
        assertEquals(List.of("onNewIntent second"), Localytics.calls.stream().filter(c -> c.startsWith("onNewIntent")).toList());
        assertEquals(1, count("tagEvent level {n=3}"));
        assertEquals(1, count("tagEvent shop {}"));
        // The upload is issued after everything queued has been replayed.
        assertEquals("upload", Localytics.calls.get(Localytics.calls.size() - 1));
        // Replaying removes the persisted event cache.
        assertNull(UserDefaults.getStringSet("ALVOLOR_LOCALYTICS_EVENT_CACHE"));

        // Pausing and unpausing a second time replays nothing, so the customer id is still set
        // only once.
        LocalyticsPlugin.pauseDataUploading(true);
        LocalyticsPlugin.pauseDataUploading(false);
        assertEquals(1, count("setCustomerId id-1"));
        // With uploading running, an event goes straight to the SDK once.
        LocalyticsPlugin.tagEvent("win", null);
        assertEquals(1, count("tagEvent win {}"));

        // Between them the two calls turn on test mode once and live device logging twice.
        LocalyticsPlugin.enableDebugMode();
        LocalyticsPlugin.enableLiveMonitor();
        assertEquals(1, count("setTestModeEnabled true"));
        assertEquals(2, count("enableLiveDeviceLogging"));
    }

    @Test
    public void optOutIsKeptAndSkipsSetUpAtNextLaunchUntilOptIn() throws Exception {
        // The opt-out is passed to the SDK at once and must also survive the simulated relaunch
        // below.
        LocalyticsPlugin.setPrivacyOptedOut(true);
        assertEquals(1, count("setPrivacyOptedOut true"));
        // Running the base setup again clears all static state, including the recorded calls, yet
        // the plug-in stays uninitialized, so the opt-out was kept elsewhere.
        initPlugin();
        assertFalse(LocalyticsPlugin.isInitialized());
        LocalyticsPlugin.tagEvent("level", null);
        LocalyticsPlugin.pauseDataUploading(false);
        // The event is dropped and integrate is not called; only the pause flag reaches the SDK.
        assertEquals(List.of("pauseDataUploading false"), Localytics.calls);

        // Opting back in initializes the plug-in at once, without waiting for a relaunch.
        LocalyticsPlugin.setPrivacyOptedOut(false);
        assertTrue(LocalyticsPlugin.isInitialized());
        assertEquals(1, count("setPrivacyOptedOut false"));
        initPlugin();
        assertTrue(LocalyticsPlugin.isInitialized());
    }

    @Test
    public void activityCounterReportsStartAndStopOnce() {
        // Uploading is unpaused and the record cleared, so only the lifecycle calls below are
        // counted.
        LocalyticsPlugin.pauseDataUploading(false);
        Localytics.calls.clear();
        // Another activity opens over Unity's and closes again: the app never leaves the foreground.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class);
        // The steps interleave so that one activity is always started: the other starts before
        // Unity's stops, and Unity's restarts before the other stops, so the count of started
        // activities never reaches zero.
        unity.pause();
        other.setup();
        unity.stop();
        other.pause();
        unity.restart().resume();
        other.stop().destroy();
        assertEquals(0, count("openSession") + count("closeSession"));

        // With Unity's activity the only one left, stopping it drops the count to zero and closes
        // the session once; restarting reopens it once.
        unity.pause().stop();
        assertEquals(1, count("closeSession"));
        unity.restart();
        assertEquals(1, count("openSession"));
    }
}
