package com.jalvanor.scanner.sdk.filter.seekbar;

import android.graphics.Bitmap;

import com.jalvanor.scanner.sdk.filter.FilterManager;

/**
 * Receives the preview of a tone while its seekbar moves.
 */
public interface SeekbarListener {
    void onToneChanged(FilterManager.TONE tone, int value, Bitmap bitmap);
}
