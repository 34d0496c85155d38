/*
 * Decides whether and when to show a single full-screen ad and keeps one loaded in the background.
 * init creates the ad, attaches a listener and starts the first load unless the premium flag is
 * set. showAd asks canShowAd, which combines saved timestamps, a gap, a post-install wait, the
 * premium flag and a stored screen position. Whether or not the ad shows, the caller's listener is
 * called once: straight away when skipped, or from onAdClosed after display.
 */
package com.jalvanor.scanner.control.ui.ads;

import android.content.Context;

import com.jalvanor.scanner.control.util.DebugLog;
import com.jalvanor.scanner.control.preference.PreferenceHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class InterstitialUtils {
    public enum AdsPosition {
        HOME_SCREEN,
        DOC_SCREEN,
        PAGE_SCREEN
    }

    private static InterstitialUtils instance;

    private InterstitialAd interstitialAd;
    private AdCloseListener closeListener;
    private boolean adLoadFailed = false;
    /**
     * Creates the single instance on first call and returns that same instance afterwards.
     */
    public static InterstitialUtils getInstance() {
        if (instance == null) {
            instance = new InterstitialUtils();
        }

        return instance;
    }

    /**
     * With no stored values, installTime defaults to now, so now minus installTime is about 0,
     * below the 86400000 ms default wait, and no ad shows. The gap defaults to 60000 ms since the
     * last shown ad.
     */
    private boolean canShowAd(Context context, AdsPosition position) {

        long adsShowedTime = PreferenceHelper.getLong(context, "KEY_PREFERENCE_ADS_SHOWED_TIME", 0);
        long gapTime = PreferenceHelper.getLong(context, "KEY_PREFERENCE_GAP_TIME_TO_SHOW_ADS", 60 * 1000);
        long installTime = PreferenceHelper.getLong(context, "KEY_PREFERENCE_FIRST_TIME_INSTALL", System.currentTimeMillis());
        long waitAfterInstall = PreferenceHelper.getLong(context, "KEY_PREFERENCE_TIME_TO_SHOW_ADS_AFTER_INSTALL", 24 * 3600 * 1000);
        boolean isPremium = PreferenceHelper.getBoolean(context, "KEY_PREF_IS_PREMIUM_NO_ADS", false);
        long adsPosition = PreferenceHelper.getLong(context, "KEY_PREFERENCE_ADS_POSITION", 1);
        DebugLog.log("adsPosition " + adsPosition);
        // The stored number picks one screen: 1 is HOME_SCREEN (the default), 2 is DOC_SCREEN, 3
        // is PAGE_SCREEN; any other value blocks every position.
        boolean positionReady = (adsPosition == 1 && position == AdsPosition.HOME_SCREEN) ||
                (adsPosition == 2 && position == AdsPosition.DOC_SCREEN) ||
                (adsPosition == 3 && position == AdsPosition.PAGE_SCREEN);

        return interstitialAd != null && interstitialAd.isLoaded()
                && System.currentTimeMillis() - adsShowedTime >= gapTime
                && System.currentTimeMillis() - installTime >= waitAfterInstall
                && !isPremium
                && positionReady;
    }

    private void loadAd() {
        // Skips the request when the ad is missing, already loading or already loaded, so repeated
        // calls never stack requests.
        if (interstitialAd != null && !interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();
            interstitialAd.loadAd(request);
        }
    }

    public void init(Context context) {
        MobileAds.initialize(context, "YOUR_ADMOB_APP_ID");
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // After a close, the caller resumes first and only then is the next ad requested.
                if (closeListener != null) {
                    closeListener.onAdClosed();
                }
                loadAd();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // retry loading only once until the next ad is shown
                if (!adLoadFailed) {
                    adLoadFailed = true;
                    loadAd();
                }
            }


            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        if (!PreferenceHelper.getBoolean(context, "KEY_PREF_IS_PREMIUM_NO_ADS", false)) {
            loadAd();
        }
    }

    public void showAd(Context context, AdCloseListener listener, AdsPosition position) {
        if (canShowAd(context, position)) {
            DebugLog.log("canShowInterstitialAd:true");
            // Clears the retry flag so the next failed load can retry once more.
            adLoadFailed = false;
            closeListener = listener;
            interstitialAd.show();
            PreferenceHelper.setLong(context, "KEY_PREFERENCE_ADS_SHOWED_TIME", System.currentTimeMillis());
        } else {
            DebugLog.log("canShowInterstitialAd:false");
            if (!PreferenceHelper.getBoolean(context, "KEY_PREF_IS_PREMIUM_NO_ADS", false)) {
                loadAd();
            }
            // If init never ran, interstitialAd is null, canShowAd is false, and the caller
            // continues here at once.
            listener.onAdClosed();
        }
    }


}
