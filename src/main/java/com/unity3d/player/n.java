/*
 * Runs one video view over the Unity player. The start call a(Context, ...) posts creation of the
 * view to the UI thread, then blocks on resultReady until the view's state callback reports a
 * state other than 0, or until the UI thread finds a view already present. It then posts a pause
 * of the player, and either attaches and focuses the view or destroys it and resumes the player.
 * a(), b() and c() pause, restart and lay out the live view under the same lock.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shows one video view over the Unity player and coordinates it between the calling thread and the
 * UI thread. The lock guards videoView, state, wasPaused and shown.
 */
final class n {
    public interface a_2 {
        void a();
    }

    private UnityPlayer unityPlayer = null;
    private Context context = null;
    private a_2 callback;
    /**
     * This starts with no permits. Each release tells the waiting caller in a(...) that state now
     * holds a result from the UI thread.
     */
    private final Semaphore resultReady = new Semaphore(0);
    private final Lock lock = new ReentrantLock();
    private m videoView = null;
    /**
     * Last state the view reported, reset to 2 before each start. After the wait, 2 counts as
     * failure, 3 sends the call to teardown, and 0 makes a() cancel preparation.
     */
    private int state = 2;
    /**
     * Holds what videoView.a() returned at the last a() call that found the view shown and not in
     * state 0. b() restarts playback only when it is false, which is also when a() paused the
     * view.
     */
    private boolean wasPaused = false;
    private boolean shown = false;

    /**
     * Runs on the UI thread, from the failed-start branch or the state-3 callback. The null check
     * makes a second call do nothing, and the callback fires only when a view was removed.
     */
    private void destroyVideoView() {
        if (videoView == null)
            return;

        unityPlayer.removeViewFromPlayer(videoView);
        shown = false;
        videoView.destroyPlayer();
        videoView = null;
        if (callback != null)
            callback.a();
    }

    n(UnityPlayer player) {
        this.unityPlayer = player;
    }

    public final void a() {
        lock.lock();

        if (videoView != null) {
            if (state == 0) {
                videoView.CancelOnPrepare();
            } else if (shown && !(wasPaused = videoView.a())) {
                videoView.pause();
            }
        }

        lock.unlock();
    }

    public final boolean a(Context context, final String videoUrl, final int bgColor, final int controlMode, final int scalingMode, final boolean isURL, final long videoOffset, final long videoLength, a_2 callback) {
        lock.lock();
        this.callback = callback;
        this.context = context;

        // Permits left from an earlier session, such as late reports from a previous view, are
        // dropped so the acquire below waits for this call's report. Resetting state makes a
        // wake-up with no new report count as failure.
        resultReady.drainPermits();
        state = 2;

        runOnUiThread(new Runnable() {
            public void run() {
                if (n.this.videoView != null) {
                    f_2.Log(5, "Video already playing");
                    n.this.state = 2;
                    n.this.resultReady.release();
                    return;
                }

                n.this.videoView = new m(n.this.context, videoUrl, bgColor, controlMode, scalingMode, isURL, videoOffset, videoLength, new m.a_2() {
                    public void a(int newState) {
                        n.this.lock.lock();

                        n.this.state = newState;
                        if ((newState == 3) && n.this.shown) {
                            n.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    n.this.destroyVideoView();
                                    n.this.unityPlayer.resume();
                                }
                            });
                        }

                        // State 0 leaves the caller waiting for a later report. Every other report
                        // releases a permit, including reports after the start call has returned,
                        // and those permits stay until the next drainPermits.
                        if (newState != 0) {
                            n.this.resultReady.release();
                        }

                        n.this.lock.unlock();
                    }
                });

                if (n.this.videoView != null) {
                    n.this.unityPlayer.addView(n.this.videoView);
                }

            }
        });

        boolean started = false;

        try {
            // The lock must be dropped while waiting, because the state callback takes it before
            // releasing resultReady. Holding it here would deadlock.
            lock.unlock();
            resultReady.acquire();
            lock.lock();
            started = state != 2;
        } catch (InterruptedException interrupted) {
            // The lock is taken back for the unlock below, and the interrupt is kept for the caller.
            lock.lock();
            Thread.currentThread().interrupt();
        }

        // This is posted before either branch, and UI tasks run in post order, so on the failure
        // branch the resume comes after this pause.
        runOnUiThread(new Runnable() {
            public void run() {
                n.this.unityPlayer.pause();
            }
        });

        if (started && state != 3) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (n.this.videoView != null) {
                        n.this.unityPlayer.addViewToPlayer(n.this.videoView, true);
                        n.this.shown = true;
                        n.this.videoView.requestFocus();
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    n.this.destroyVideoView();
                    n.this.unityPlayer.resume();
                }
            });
        }

        lock.unlock();

        return started;
    }

    public final void b() {
        lock.lock();
        if ((videoView != null) && shown && !wasPaused) {
            videoView.start();
        }
        lock.unlock();
    }

    public final void c() {
        lock.lock();
        if (videoView != null) {
            videoView.updateVideoLayout();
        }
        lock.unlock();
    }

    /**
     * With any other context the task is logged and dropped, and that includes the posts made by
     * the start call.
     */
    protected final void runOnUiThread(final Runnable runnable) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        } else {
            f_2.Log(5, "Not running from an Activity; Ignoring execution request...");
        }
    }

}
