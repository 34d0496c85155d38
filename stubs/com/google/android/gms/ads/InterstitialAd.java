/*
 * Stand-in for Google Mobile Ads: a full-screen ad. The shown ad is closed at once and the next one has
 * to be loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The request and the ad unit id play no part in loading here, unlike the real SDK, which
     * sends both to its server.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        AdServer.request(context, new AdServer.Answer() {
            @Override
            public void onAnswer(boolean filled) {
                loading = false;
                loaded = filled;
                if (listener != null && filled) {
                    listener.onAdLoaded();
                } else if (listener != null) {
                    listener.onAdFailedToLoad(AdServer.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdServer.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }
}
