/*
 * Stand-in for Google Mobile Ads: a rewarded video ad. a() tells whether one is loaded, b() shows it:
 * it opens, starts, rewards and closes; a(Context), b(Context), c(Context) pause, resume and destroy.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdServer;

public class RewardedVideoAd {
    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void setImmersiveMode(boolean immersive) {
    }

    public void loadAd(String adUnitId, AdRequest request) {
        AdServer.request(context, new AdServer.Answer() {
            @Override
            public void onAnswer(boolean filled) {
                loaded = filled;
                if (listener != null && filled) {
                    listener.k();
                } else if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(AdServer.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    public boolean a() {
        return loaded;
    }

    public void b() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdServer.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.l();
                    listener.m();
                    listener.onRewarded(new RewardItem() {
                    });
                    listener.n();
                }
            }
        });
    }

    public void a(Context context) {
    }

    public void b(Context context) {
    }

    public void c(Context context) {
        listener = null;
    }
}
