/*
 * Stand-in for Crashlytics (not served): logged messages go to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
