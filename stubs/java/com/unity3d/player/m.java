package com.unity3d.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's video view (com.unity3d.player.m) that n shows over the player.
 * It plays the video with MediaPlayer on a SurfaceView filling the view and reports its states:
 * 0 preparing, 1 playing, 3 ended or failed. Control and scaling modes are not modelled.
 */
final class m extends FrameLayout implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    interface a_2 {
        void a(int state);
    }

    private final a_2 callback;
    private MediaPlayer player = new MediaPlayer();

    m(Context context, String videoUrl, int bgColor, int controlMode, int scalingMode, boolean isURL,
            long videoOffset, long videoLength, a_2 callback) {
        super(context);
        this.callback = callback;
        setBackgroundColor(bgColor);
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        addView(surface);

        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (isURL) {
                player.setDataSource(context, Uri.parse(videoUrl));
            } else {
                // Not a URL: a file packed in the app's assets, at the given offset and length.
                AssetFileDescriptor file = context.getAssets().openFd(videoUrl);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset() + videoOffset,
                        videoLength > 0 ? videoLength : file.getLength());
                file.close();
            }
            player.prepareAsync();
            callback.a(0);
        } catch (Exception e) {
            f_2.Log(6, "Video could not be opened: " + e);
            // Reported after n has stored this view, so its teardown finds it.
            new Handler(Looper.getMainLooper()).post(() -> callback.a(3));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        callback.a(1);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        callback.a(3);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        f_2.Log(6, "Video error " + what + "/" + extra);
        callback.a(3);
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(null);
        }
    }

    void destroyPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Ends a preparation that is still running; the final state lets n stop waiting. */
    void CancelOnPrepare() {
        if (player != null) {
            player.reset();
        }
        callback.a(3);
    }

    /** True when playback is already paused (by the user), so n neither pauses nor restarts it. */
    boolean a() {
        return player != null && !player.isPlaying();
    }

    void pause() {
        if (player != null) {
            player.pause();
        }
    }

    void start() {
        if (player != null) {
            player.start();
        }
    }

    void updateVideoLayout() {
        // The surface fills this view, so a relayout is all the stand-in needs.
        requestLayout();
        f_2.Log(4, "updateVideoLayout");
    }
}
