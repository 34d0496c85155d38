/*
 * Stand-in for Google Mobile Ads: the listener of a rewarded video ad. k() loaded, l() opened,
 * m() started, n() closed, o() left the application.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewarded(RewardItem rewardItem);

    void k();

    void l();

    void m();

    void n();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void o();
}
