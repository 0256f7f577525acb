package com.unity3d.player;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shows one video view over the Unity player and coordinates it between the calling thread and the
 * UI thread. Lock e guards f, g, h and i.
 */
final class n {
    public interface a_2 {
        void a();
    }

    private UnityPlayer a = null;
    private Context b = null;
    private a_2 c;
    /**
     * This starts with no permits. Each release tells the waiting caller in a(...) that g now
     * holds a result from the UI thread.
     */
    private final Semaphore d = new Semaphore(0);
    private final Lock e = new ReentrantLock();
    private m f = null;
    private int g = 2;
    private boolean h = false;
    private boolean i = false;

    /**
     * Removes and destroys the current player, then runs the callback. With no player it does
     * nothing, and the callback is not run.
     */
    private void d() {
        if (f == null)
            return;

        a.removeViewFromPlayer(f);
        i = false;
        f.destroyPlayer();
        f = null;
        if (c != null)
            c.a();
    }

    n(UnityPlayer player) {
        this.a = player;
    }

    public final void a() {
        e.lock();

        if (f != null) {
            if (g == 0) {
                f.CancelOnPrepare();
            } else if (i && !(h = f.a())) {
                f.pause();
            }
        }

        e.unlock();
    }

    public final boolean a(Context context, final String videoUrl, final int bgColor, final int controlMode, final int scalingMode, final boolean isURL, final long videoOffset, final long videoLength, a_2 callback) {
        e.lock();
        this.c = callback;
        b = context;

        // Permits left over from an earlier call would let acquire() return before this player has
        // reported.
        d.drainPermits();
        // 2 means no outcome yet. The "already playing" path leaves it at 2, so the call returns
        // false.
        g = 2;

        runOnUiThread(new Runnable() {
            public void run() {
                if (n.this.f != null) {
                    f_2.Log(5, "Video already playing");
                    n.this.g = 2;
                    n.this.d.release();
                    return;
                }

                n.this.f = new m(n.this.b, videoUrl, bgColor, controlMode, scalingMode, isURL, videoOffset, videoLength, new m.a_2() {
                    public void a(int nd) {
                        n.this.e.lock();

                        n.this.g = nd;
                        if ((nd == 3) && n.this.i) {
                            n.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    n.this.d();
                                    n.this.a.resume();
                                }
                            });
                        }

                        // State 0 never releases, so the caller keeps waiting. State 3 while the
                        // view is shown tears the player down.
                        if (nd != 0) {
                            n.this.d.release();
                        }

                        n.this.e.unlock();
                    }
                });

                if (n.this.f != null) {
                    n.this.a.addView(n.this.f);
                }

            }
        });

        boolean started = false;

        try {
            // The lock must be dropped while waiting, because the state callback takes it before
            // releasing d. Holding it here would deadlock.
            e.unlock();
            d.acquire();
            e.lock();
            started = g != 2;
        } catch (InterruptedException interrupted) {
            // The lock is taken back for the unlock below, and the interrupt is kept for the caller.
            e.lock();
            Thread.currentThread().interrupt();
        }

        // Unity is paused whether or not playback started. The teardown branch below resumes it.
        runOnUiThread(new Runnable() {
            public void run() {
                n.this.a.pause();
            }
        });

        // A final state of 3 is treated like a failed start: the player is removed and Unity
        // resumed.
        if (started && g != 3) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (n.this.f != null) {
                        n.this.a.addViewToPlayer(n.this.f, true);
                        n.this.i = true;
                        n.this.f.requestFocus();
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    n.this.d();
                    n.this.a.resume();
                }
            });
        }

        e.unlock();

        return started;
    }

    public final void b() {
        e.lock();
        if ((f != null) && i && !h) {
            f.start();
        }
        e.unlock();
    }

    public final void c() {
        e.lock();
        if (f != null) {
            f.updateVideoLayout();
        }
        e.unlock();
    }

    protected final void runOnUiThread(final Runnable runnable) {
        if (b instanceof Activity) {
            ((Activity) b).runOnUiThread(runnable);
        } else {
            // The runnable is dropped, not queued, when the context is not an Activity.
            f_2.Log(5, "Not running from an Activity; Ignoring execution request...");
        }
    }

}
