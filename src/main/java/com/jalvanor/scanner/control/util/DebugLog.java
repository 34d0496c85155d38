package com.jalvanor.scanner.control.util;

import android.util.Log;

/**
 * The app's debug log, imported in older files as control.debug.DebugLog and control.log.Logger.
 */
public class DebugLog {
    private static final String TAG = "EasyScanner";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
