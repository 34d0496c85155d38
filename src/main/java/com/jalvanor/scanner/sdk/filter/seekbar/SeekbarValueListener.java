package com.jalvanor.scanner.sdk.filter.seekbar;

import android.graphics.Bitmap;

import com.jalvanor.scanner.sdk.filter.FilterManager;

/**
 * Receives the bitmap that a filter or tone value gives.
 */
public interface SeekbarValueListener {
    void onFilterValueChanged(FilterManager.MENU menu, int level, Bitmap bitmap);

    void onToneValueChanged(FilterManager.TONE tone, int level, Bitmap bitmap);
}
