/*
 * Keeps the last chosen filter in preferences through PreferenceHelper: each on...Selected method
 * writes its filter's enum ordinal, and getSelectedMenu reads it back, with AUTO when nothing is
 * stored.
 */
package com.jalvanor.scanner.control.ui.settings;

import android.content.Context;

import com.jalvanor.scanner.control.preference.PreferenceHelper;
import com.jalvanor.scanner.sdk.filter.FilterManager;

/**
 * Remembers the filter chosen last, which new pages start with.
 */
public class FilterSettings {
    private static FilterSettings instance;

    /**
     * Made lazily; the method is synchronized so two threads cannot create two instances.
     */
    public static synchronized FilterSettings getInstance() {
        if (instance == null) {
            instance = new FilterSettings();
        }
        return instance;
    }

    private void select(Context context, FilterManager.MENU menu) {
        // Stored as the enum ordinal, so changing the order of MENU changes which filter a saved
        // value reads back as.
        PreferenceHelper.setLong(context, "KEY_PREFERENCE_FILTER_MENU", menu.ordinal());
    }

    public FilterManager.MENU getSelectedMenu(Context context) {
        // The long is cast to int and used as an index into values(); a stored 5, for example,
        // reads back as BW.
        return FilterManager.MENU.values()[(int) PreferenceHelper.getLong(context, "KEY_PREFERENCE_FILTER_MENU",
                FilterManager.MENU.AUTO.ordinal())];
    }

    public void onOriginalSelected(Context context) {
        select(context, FilterManager.MENU.ORIGINAL);
    }

    public void onAutoSelected(Context context) {
        select(context, FilterManager.MENU.AUTO);
    }

    public void onMagicColorSelected(Context context) {
        select(context, FilterManager.MENU.MAGIC_COLOR);
    }

    public void onWhiteColorSelected(Context context) {
        select(context, FilterManager.MENU.WHITE_COLOR);
    }

    public void onPhotocopySelected(Context context) {
        select(context, FilterManager.MENU.PHOTOCOPY);
    }

    public void onBwSelected(Context context) {
        select(context, FilterManager.MENU.BW);
    }

    public void onLightenSelected(Context context) {
        select(context, FilterManager.MENU.LIGHTEN);
    }

    public void onGraySelected(Context context) {
        select(context, FilterManager.MENU.GRAY);
    }
}
