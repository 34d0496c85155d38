/*
 * Drives RewardActivity under Robolectric and checks how each way of earning ad-free time moves
 * the stored deadline. Every test starts from a deadline ten days ahead, written before the
 * activity is built, and reads it back from PreferenceHelper under the same key. The ad classes
 * post their answers to the main looper, so loads, shown ads and the countdown only move when a
 * test idles that looper.
 */
package com.jalvanor.scanner.control.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.jalvanor.scanner.R;
import com.jalvanor.scanner.control.preference.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RewardActivityTest {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000; each reward in these tests is
     * expected to add exactly one.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Ads-free until ten days from now: an extension adds to it, whatever the app's clock says. */
    private static final long LATER = System.currentTimeMillis() + 10 * DAY;

    /**
     * Runs before each test, so every test starts from the same deadline, whatever an earlier test
     * extended it to.
     */
    @Before
    public void adsFreeForTenDays() {
        PreferenceHelper.setLong(RuntimeEnvironment.getApplication(), "KEY_PREFERENCE_TIME_TO_SHOW_ADS", LATER);
    }

    private static long adsFreeUntil() {
        return PreferenceHelper.getLong(RuntimeEnvironment.getApplication(), "KEY_PREFERENCE_TIME_TO_SHOW_ADS", 0);
    }

    private final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Read when the test object is built, while the default network is still active, so a test
     * that clears it can put it back.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    /** Runs the main thread until the countdown dialog is gone, as the user waits. */
    private static void waitForCountdown() throws InterruptedException {
        // The 15-second wall-clock limit ends the loop if the dialog never closes, and the 100 ms
        // sleeps let real time pass between idles.
        long end = System.currentTimeMillis() + 15000;
        do {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        } while (ShadowAlertDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end);
    }

    @Test
    public void getNowShowsTheLoadedAdAndTheRewardAddsADay() {
        RewardActivity activity = Robolectric.buildActivity(RewardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.bt_get_now).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The reward counts from the stored deadline, not from now: LATER + 86,400,000 ms.
        assertEquals(LATER + DAY, adsFreeUntil());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Great! Enjoy the ads-free version until"));
    }

    @Test
    public void withoutAnAdTheCountdownWaitsForOneOrEndsInAToast() throws Exception {
        // With no active network the ad request is answered with a failure, so pressing the button
        // has no loaded ad to show.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RewardActivity activity = Robolectric.buildActivity(RewardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.bt_get_now).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a loaded ad the button opens a countdown dialog that starts at 10.
        assertEquals("Loading the video… 10", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        waitForCountdown();
        assertEquals(RuntimeEnvironment.getApplication().getString(
                R.string.cannot_load_reward_video_right_now_please_come_back_later), ShadowToast.getTextOfLatestToast());
        // A countdown that ends without an ad leaves the deadline untouched.
        assertEquals(LATER, adsFreeUntil());

        // With the network back, a new request can be filled, so this countdown is expected to end
        // with the ad shown.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.bt_get_now).performClick();
        waitForCountdown();
        // One more idle runs anything posted as the dialog closed, such as the shown ad's
        // callbacks, before the deadline is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LATER + DAY, adsFreeUntil());
    }

    @Test
    public void eachActionExtendsOnceOpensItsTargetAndShowsItsTick() {
        ActivityController<RewardActivity> controller = Robolectric.buildActivity(RewardActivity.class).setup();
        RewardActivity activity = controller.get();
        int[][] actions = {{R.id.rl_write_review, R.id.iv_review_tick}, {R.id.rl_install_round_corner, R.id.iv_round_corner_tick},
                {R.id.rl_install_pe, R.id.iv_pe_tick}, {R.id.rl_following_facebook, R.id.iv_facebook_tick},
                {R.id.rl_sharing_facebook, R.id.iv_facebook_share_tick}, {R.id.rl_invitation, R.id.iv_invitation_tick}};
        for (int[] action : actions) {
            assertEquals(View.INVISIBLE, activity.findViewById(action[1]).getVisibility());
            // Each action is clicked twice to check that a repeat gives nothing more: six actions
            // must add 6 days, not 12.
            activity.findViewById(action[0]).performClick();
            activity.findViewById(action[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads one intent
            // from the queue of started activities.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertFalse(opened == null);
        }
        assertEquals(LATER + 6 * DAY, adsFreeUntil());

        // The ticks are checked after a pause and resume, as when the user comes back from the
        // opened target.
        controller.pause().resume();
        for (int[] action : actions) {
            assertEquals(View.VISIBLE, activity.findViewById(action[1]).getVisibility());
        }
    }
}
