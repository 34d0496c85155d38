/*
 * Static helpers that read and write booleans and longs in the private "share_pref"
 * SharedPreferences store. Each call looks the store up again from the given context.
 */
package com.jalvanor.scanner.control.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the "share_pref" store that MainActivity writes the install time into.
 * Older files call it control.util.PreferenceUtils.
 */
public class PreferenceHelper {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // apply queues the disk write asynchronously; later reads in the same process already see
        // the new value.
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static void setLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }
}
