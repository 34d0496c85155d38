package com.jalvanor.scanner.control.ui.ads;

/**
 * Told when the interstitial is closed, or at once when none is shown.
 */
public interface AdCloseListener {
    void onAdClosed();
}
