/*
 * Wraps FirebaseAnalytics.logEvent for events about one item, using Firebase's standard keys
 * item_id, item_name and content_type.
 */
package com.jalvanor.scanner.control.ui.common;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    /** Logs event with the item's id, name and content type. */
    public static void logEvent(FirebaseAnalytics analytics, String itemId, String itemName, String contentType, String event) {
        Bundle params = new Bundle();
        params.putString("item_id", itemId);
        params.putString("item_name", itemName);
        params.putString("content_type", contentType);
        analytics.logEvent(event, params);
    }
}
