/*
 * Stand-in for Google Mobile Ads: a full-screen ad. a() tells whether one is loaded, b() whether one is
 * loading, c() shows it; the shown ad is closed at once and the next one has to be loaded.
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

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean a() {
        return loaded;
    }

    public boolean b() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        AdServer.request(context, new AdServer.Answer() {
            @Override
            public void onAnswer(boolean filled) {
                loading = false;
                loaded = filled;
                if (listener != null && filled) {
                    listener.b();
                } else if (listener != null) {
                    listener.onAdFailedToLoad(AdServer.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    public void c() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdServer.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a();
                }
            }
        });
    }
}
