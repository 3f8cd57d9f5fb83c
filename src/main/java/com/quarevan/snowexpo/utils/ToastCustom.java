/*
 * Shows a toast for a caller-chosen time. It starts as a long toast, and a main-looper Handler
 * cancels it after millis, so millis can only shorten the long duration, never extend it.
 */
package com.quarevan.snowexpo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastCustom {
    /**
     * Shows the text for the given number of milliseconds.
     */
    public static void showToast(Context context, String text, int millis) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, millis);
    }
}
