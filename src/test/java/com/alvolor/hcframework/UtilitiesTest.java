/*
 * Checks Utilities helpers against the base setup. It covers the Unity activity it resolves, the
 * ANDROID_ID it caches after the first read, used memory taken from ActivityManager, comma-joined
 * string and list conversion, and the Firebase token callback when Play services are absent.
 */
package com.alvolor.hcframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;

import com.alvolor.hcframework.utils.Utilities;

import org.junit.Test;

import java.util.List;

public class UtilitiesTest extends PluginTestBase {

    @Test
    public void helpersUseTheUnityActivityCacheTheIdAndMeasure() {
        Utilities utilities = Utilities.getInstance();
        assertSame(unity.get(), utilities.getUnityActivity());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "id-1");
        assertEquals("id-1", utilities.getAndroidId());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "id-2");
        // The changed setting is ignored because the first value read is cached.
        assertEquals("id-1", utilities.getAndroidId());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 3L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 3 GiB total minus 1 GiB available leaves 2 GiB, reported as 2048, so the result is in
        // MiB.
        assertEquals(2048, Utilities.getMemoryUsed());

        // Empty pieces are dropped: "a,,b," splits to [a, b].
        assertEquals(List.of("a", "b"), utilities.stringToList("a,,b,"));
        assertEquals("a,b", utilities.listToString(List.of("a", "b")));

        // Without Play services the token callback answers at once with no token.
        String[] token = {null};
        utilities.getFirebaseToken(t -> token[0] = t);
        assertEquals("", token[0]);
        assertFalse(Utilities.hasPushNotification());
    }
}
