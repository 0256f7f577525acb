package com.unity3d.player;

/**
 * Stand-in for the Unity engine's internal log helper (com.unity3d.player.f_2). The priority is
 * android.util.Log's (5 is a warning).
 */
final class f_2 {

    static void Log(int priority, String message) {
        android.util.Log.println(priority, "Unity", message);
    }
}
