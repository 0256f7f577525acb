package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Plays Unity's part for the video view n: gives it a stand-in UnityPlayer, plays a URL, then
 * pauses, resumes and relayouts it, and prints the player's views and what it was told. n lives
 * in this package, so the example does too.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoExample {

    private UnityPlayer player;
    private int printedLogs;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new UnityPlayer(activity);
        activity.setContentView(player);

        // Robolectric plays the device's media: this URL is a 3 second video that is ready at once.
        String url = "http://127.0.0.1:8080/intro.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));

        n video = new n(player);
        // a(...) waits for the video view's answer, which comes on the UI thread, so Unity's call
        // runs on another thread while the main looper turns.
        ExecutorService unityThread = Executors.newSingleThreadExecutor();
        Future<Boolean> started = unityThread.submit(() -> video.a(activity, url, Color.BLACK, 1, 1, true, 0, 0,
                () -> System.out.println("  n reports: video done")));
        while (!started.isDone()) {
            idle();
            Thread.sleep(10);
        }
        idle();
        print("a(" + url + ") returned " + started.get());

        video.a();
        idle();
        print("a(): pause");

        video.b();
        idle();
        print("b(): resume");

        video.c();
        idle();
        print("c(): relayout");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        idle();
        print("3 s later: the video has ended");
        unityThread.shutdown();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void print(String step) {
        System.out.println("== " + step);
        // What the stand-in player and the engine's log were told since the last step.
        List<ShadowLog.LogItem> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("UnityPlayer") || item.tag.equals("Unity")) {
                logs.add(item);
            }
        }
        for (ShadowLog.LogItem item : logs.subList(printedLogs, logs.size())) {
            System.out.println("  " + item.tag + ": " + item.msg);
        }
        printedLogs = logs.size();
        for (int i = 0; i < player.getChildCount(); i++) {
            View child = player.getChildAt(i);
            String state = child instanceof m ? (((m) child).a() ? " (paused)" : " (playing)") : "";
            System.out.println("  player view " + i + ": " + child.getClass().getSimpleName() + state);
        }
        if (player.getChildCount() == 0) {
            System.out.println("  player has no views");
        }
    }
}
