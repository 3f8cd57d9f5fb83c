/*
 * Stores and reads values in one private preferences file, choosing the typed setter or getter
 * from a value's runtime class. put writes Integer, Boolean, Float and Long natively and stores
 * anything else as its String.valueOf text. get picks the matching typed read from the class of
 * the default and otherwise falls back to getString.
 */
package com.quarevan.snowexpo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;

/**
 * The app's key-value settings. get returns the stored value as the type of the default.
 */
public class SharedPreferencesUtils {
    /**
     * Every method here reads and writes this one file.
     */
    private static final String FILE_NAME = "snowexpo";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value)
            throws IllegalAccessException, InvocationTargetException {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type, null included, is stored as text: e.g. a Double 1.5 becomes "1.5"
            // and null becomes "null".
            editor.putString(key, String.valueOf(value));
        }
        // apply updates the in-memory copy at once and writes the file in the background, so a
        // following get already sees the value.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = prefs(context);
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // The default must be a String or null here, or the cast throws ClassCastException; the
        // typed read must also match how the key was stored.
        return sp.getString(key, (String) defaultObject);
    }

    public static void remove(Context context, String key)
            throws IllegalAccessException, InvocationTargetException {
        prefs(context).edit().remove(key).apply();
    }
}
