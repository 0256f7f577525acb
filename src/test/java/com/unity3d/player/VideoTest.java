/*
 * Plays a registered one-second URL video over a UnityPlayer through n and m. It checks that
 * pausing and resuming reach m's MediaPlayer, and that at the end the view is removed and the
 * callback run. It also checks the expected order of UnityPlayer log lines and how an interrupted
 * caller is handled.
 */
package com.unity3d.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @Test
    public void playsUrlOverPlayerPausesResumesAndTearsDownAtEnd() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer player = new UnityPlayer(activity);
        String url = "http://127.0.0.1/intro.mp4";
        // Robolectric's MediaInfo takes a duration of 1000 ms and a preparation delay of 0, so
        // playback completes after one second of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        n video = new n(player);
        boolean[] done = {false};
        Future<Boolean> started = Executors.newSingleThreadExecutor().submit(
                () -> video.a(activity, url, 0, 1, 1, true, 0, 0, () -> done[0] = true));
        // The call runs on another thread while this one keeps running main-looper tasks, so work
        // posted to the main thread can run before it returns.
        while (!started.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started.get());
        m view = (m) player.getChildAt(0);

        video.a();
        // m's a() is true while its MediaPlayer is not playing.
        assertTrue(view.a());
        video.b();
        assertFalse(view.a());

        // One second covers the 1000 ms duration, so completion fires and the teardown it triggers
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, player.getChildCount());
        assertTrue(done[0]);
        assertEquals(List.of("pause", "addViewToPlayer m", "removeViewFromPlayer m", "resume"),
                ShadowLog.getLogsForTag("UnityPlayer").stream().map(item -> item.msg).toList());

        // A caller interrupted while it waits gets false back and keeps its interrupt.
        Thread.currentThread().interrupt();
        assertFalse(video.a(activity, url, 0, 1, 1, true, 0, 0, null));
        // Thread.interrupted() also clears the flag, so the interrupt does not leak into later
        // tests.
        assertTrue(Thread.interrupted());
    }
}
