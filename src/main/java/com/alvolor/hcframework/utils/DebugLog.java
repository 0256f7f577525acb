/*
 * Passes a debug message and its tag straight to Android's Log.d.
 */
package com.alvolor.hcframework.utils;

import android.util.Log;

public class DebugLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
