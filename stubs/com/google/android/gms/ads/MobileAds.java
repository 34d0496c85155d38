/*
 * Stand-in for Google Mobile Ads (an ad service, not served): the called members, under the names that
 * the app's code calls them by. It serves its own plain ads: see AdServer.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    /** Initialises the SDK with the app's id; the stand-in needs nothing. */
    public static void initialize(Context context, String applicationId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }
}
