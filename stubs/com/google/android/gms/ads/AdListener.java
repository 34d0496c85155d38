/*
 * Stand-in for Google Mobile Ads: the listener of an interstitial ad; a() is told when the ad is
 * closed, b() when one is loaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
