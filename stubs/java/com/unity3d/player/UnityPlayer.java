package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer, which cannot be had here. It holds only what the
 * plug-in calls: the current activity, UnitySendMessage (logged, and recorded so examples and tests
 * can read what Unity would receive) and the view calls of the video view n.
 */
public class UnityPlayer extends FrameLayout {

    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    /** Each message Unity would receive, in order: {game object, method, value}. */
    public static final List<String[]> receivedMessages = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String value) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + methodName + " " + value);
        receivedMessages.add(new String[] {gameObject, methodName, value});
    }

    public void addViewToPlayer(View view, boolean bringToFront) {
        if (view.getParent() != this) {
            addView(view);
        }
        if (bringToFront) {
            bringChildToFront(view);
        }
        Log.i(TAG, "addViewToPlayer " + view.getClass().getSimpleName());
    }

    public void removeViewFromPlayer(View view) {
        removeView(view);
        Log.i(TAG, "removeViewFromPlayer " + view.getClass().getSimpleName());
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }
}
