package com.alvolor.hcframework.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvolor.hcframework.HCFramework;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings kept in the app's SharedPreferences through static calls, so HCFramework.init must have
 * run. Each put is visible at once; synchronize waits until the writes are on disk.
 */
public class UserDefaults {

    private static final String PREFERENCES_NAME = "hcframework";

    private static SharedPreferences preferences() {
        return HCFramework.getInstance().getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key) {
        return preferences().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static Set<String> getStringSet(String key) {
        return preferences().getStringSet(key, null);
    }

    /**
     * Once the set holds max values, further values are dropped.
     */
    public static void addToStringSet(String key, String value, int max) {
        // SharedPreferences must not see the set it returned change, so a copy is stored.
        Set<String> set = new HashSet<>(preferences().getStringSet(key, new HashSet<>()));
        if (set.size() >= max) {
            return;
        }
        set.add(value);
        preferences().edit().putStringSet(key, set).apply();
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    public static void synchronize() {
        // An empty commit is queued behind the earlier applies, so it returns once they are
        // written.
        preferences().edit().commit();
    }
}
