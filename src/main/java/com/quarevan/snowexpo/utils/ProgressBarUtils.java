package com.quarevan.snowexpo.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog at a time: create replaces the one showing, cancel closes it.
 */
public class ProgressBarUtils {
    private static ProgressDialog dialog;

    public static void create(Context context, String message, boolean cancelable) {
        cancel();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public static void cancel() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
