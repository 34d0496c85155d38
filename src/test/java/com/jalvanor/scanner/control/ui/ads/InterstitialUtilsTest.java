/*
 * Checks, under Robolectric, when the shared interstitial helper shows an ad. Setup records an
 * install two days back, initialises the helper and drains the main looper so the first ad can
 * load. Every check goes through show(), which clears the stored last-shown time, asks for an ad
 * at a screen position and drains the looper. It then requires the close listener to have fired
 * exactly once and treats a non-zero stored time as proof the ad appeared. The main test then
 * changes one stored preference at a time (position, gap, install time, premium flag) and restores
 * it before the next case.
 */
package com.jalvanor.scanner.control.ui.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalvanor.scanner.control.preference.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialUtilsTest {
    /**
     * One day in milliseconds, used to back-date the stored install time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts onAdClosed calls over the whole test; show() compares it with a snapshot taken before
     * each request.
     */
    private int closed;

    @Before
    public void installedTwoDaysAgo() {
        // Two days back is outside the install wait that the half-day case below still falls
        // inside.
        PreferenceHelper.setLong(context, "KEY_PREFERENCE_FIRST_TIME_INSTALL", System.currentTimeMillis() - 2 * DAY);
        InterstitialUtils.getInstance().init(context);
        // Runs the main-thread work started by init, such as the ad load; without it the first
        // request finds nothing loaded, as the second test shows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the ad was shown; the listener is told either way. */
    private boolean show(InterstitialUtils.AdsPosition position) {
        // Zeroing the last-shown time means a non-zero value afterwards can only come from this
        // request, and it also clears the gap left by the previous show.
        PreferenceHelper.setLong(context, "KEY_PREFERENCE_ADS_SHOWED_TIME", 0);
        int before = closed;
        InterstitialUtils.getInstance().showAd(context, new AdCloseListener() {
            @Override
            public void onAdClosed() {
                closed++;
            }
        }, position);
        shadowOf(Looper.getMainLooper()).idle();
        // The listener fires once whether or not an ad appeared, so the caller always gets control
        // back.
        assertEquals(before + 1, closed);
        return PreferenceHelper.getLong(context, "KEY_PREFERENCE_ADS_SHOWED_TIME", 0) != 0;
    }

    @Test
    public void showsOnlyWhenLoadedPastTheWaitsNotPremiumAndAtTheStoredPosition() {
        // With the default stored position, DOC_SCREEN is refused and HOME_SCREEN shows.
        assertEquals(false, show(InterstitialUtils.AdsPosition.DOC_SCREEN));
        assertEquals(true, show(InterstitialUtils.AdsPosition.HOME_SCREEN));
        // shown: the next ad is loaded when the last one closes
        PreferenceHelper.setLong(context, "KEY_PREFERENCE_ADS_POSITION", 3);
        assertEquals(true, show(InterstitialUtils.AdsPosition.PAGE_SCREEN));

        // The last-shown time is 0, so the time since the last show is about now; a gap of twice
        // now is larger, so the ad is held back.
        PreferenceHelper.setLong(context, "KEY_PREFERENCE_GAP_TIME_TO_SHOW_ADS", 2 * System.currentTimeMillis());
        assertEquals(false, show(InterstitialUtils.AdsPosition.PAGE_SCREEN));
        PreferenceHelper.setLong(context, "KEY_PREFERENCE_GAP_TIME_TO_SHOW_ADS", 0);

        // An install only half a day old is still inside the install wait; storing 0 afterwards
        // puts the install at the epoch, far in the past.
        PreferenceHelper.setLong(context, "KEY_PREFERENCE_FIRST_TIME_INSTALL", System.currentTimeMillis() - DAY / 2);
        assertEquals(false, show(InterstitialUtils.AdsPosition.PAGE_SCREEN));
        PreferenceHelper.setLong(context, "KEY_PREFERENCE_FIRST_TIME_INSTALL", 0);

        PreferenceHelper.setBoolean(context, "KEY_PREF_IS_PREMIUM_NO_ADS", true);
        assertEquals(false, show(InterstitialUtils.AdsPosition.PAGE_SCREEN));
    }

    @Test
    public void showsNothingBeforeAnAdHasLoaded() {
        // A second init starts a new load that has not run yet, so the first request shows
        // nothing; the looper drain inside show() completes that load, so the next request shows.
        InterstitialUtils.getInstance().init(context);
        assertEquals(false, show(InterstitialUtils.AdsPosition.HOME_SCREEN));
        assertEquals(true, show(InterstitialUtils.AdsPosition.HOME_SCREEN));
    }
}
