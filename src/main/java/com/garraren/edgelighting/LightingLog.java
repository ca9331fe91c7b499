/*
 * Adds the "EdgLg-" prefix to every tag before forwarding debug and error messages to
 * android.util.Log, so all of them share one filterable prefix.
 */
package com.garraren.edgelighting;

import android.util.Log;

/**
 * point lighting相关日志的打印<BR>
 */
public class LightingLog {

    public static void logDebug(String TAG, String msg) {
        Log.d("EdgLg-" + TAG, msg);
    }

    public static void logErrorWithException(String TAG, String msg, Exception exception) {
        Log.e("EdgLg-" + TAG, msg, exception);
    }

    public static void logError(String TAG, String msg) {
        Log.e("EdgLg-" + TAG, msg);
    }
}
