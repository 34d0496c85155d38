/*
 * Stand-in for Google Mobile Ads: what a rewarded ad gives.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
