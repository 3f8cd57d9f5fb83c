package com.quarevan.snowexpo.utils;

import android.os.SystemClock;

public class BtnClickUtils {
    private static final long WINDOW_MILLIS = 500;
    private static long lastClickTime;

    /**
     * True for a click that comes less than half a second after the last accepted one.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        long delta = now - lastClickTime;
        if (delta >= 0 && delta < WINDOW_MILLIS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
