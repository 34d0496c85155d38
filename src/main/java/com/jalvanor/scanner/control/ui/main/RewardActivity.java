/*
 * Shows a reward screen where the user earns ad-free time, stored as one timestamp preference that
 * marks when ads should show again. Each of six task rows (review, two app installs, follow and
 * share on Facebook, share a store link) grants one day the first time it is tapped, sets a
 * per-task flag, then launches the matching intent; onResume turns those flags into tick marks.
 * The get-now button plays a rewarded video, and each completed video grants another day through
 * onRewarded and a confirmation dialog. If the video is not loaded yet, a countdown task shows a
 * progress dialog and polls the ad for about nine seconds, then either plays the ad or shows a
 * toast when the dialog is dismissed.
 */
package com.jalvanor.scanner.control.ui.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.jalvanor.scanner.R;
import com.jalvanor.scanner.control.preference.PreferenceHelper;
import com.jalvanor.scanner.control.ui.common.AnalyticsLogger;
import com.jalvanor.scanner.control.ui.common.MessageDialogBuilder;
import com.jalvanor.scanner.control.ui.common.ProgressDialogBuilder;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Acts as the click listener for the button and all six rows, wired in onCreate, and as the
 * rewarded ad's listener; of the ad callbacks, only onRewarded does anything.
 */
public class RewardActivity extends AppCompatActivity implements View.OnClickListener, RewardedVideoAdListener {
    /**
     * Kept only to attach the click listener; the row views are looked up inline in onCreate.
     */
    View getNowButton;
    private View reviewTick;
    private View roundCornerTick;
    private View photoEditorTick;
    private View facebookFollowTick;
    private View facebookShareTick;
    private View invitationTick;
    /**
     * Single rewarded-video instance bound to this activity; it is created in onCreate, so every
     * other method assumes it is non-null, and it follows the activity lifecycle through pause,
     * resume and destroy.
     */
    private RewardedVideoAd rewardAd;
    private ProgressDialogBuilder progressBuilder;
    /**
     * Set by CountdownTask.onPreExecute; its dismiss listener decides between playing the ad and
     * showing the "cannot load" toast, which is why onDestroy clears the listener before
     * dismissing.
     */
    private Dialog progressDialog;
    /**
     * Holds the latest countdown so onDestroy can cancel it; a new one is created on each get-now
     * tap that finds the ad unloaded.
     */
    private CountdownTask countdownTask;
    private Dialog adsFreeDialog;
    private FirebaseAnalytics analytics;

    /**
     * Starts an asynchronous ad request; it runs on creation and again on each get-now tap while
     * no ad is loaded. The result is polled through isLoaded rather than handled in
     * onRewardedVideoAdLoaded.
     */
    private void loadRewardAd() {
        rewardAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build());
    }


    /**
     * Shares this app's store link through the system chooser. As in the other task methods, the
     * day is granted and the flag set before the launch, so the reward stands whether or not
     * anything opens.
     */
    private void shareAppInvitation() {
        AnalyticsLogger.logEvent(analytics, "ITEM_ID_REWARD_SHARE_THIS_APP",
                null, "CONTENT_TYPE_ACTION", "earn_virtual_currency");

        // The flag makes the reward once per task; later taps still log and launch but add no
        // time.
        if (!PreferenceHelper.getBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_INVITATION", false)) {
            extendAdsFreeTime();
            PreferenceHelper.setBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_INVITATION", true);
        }

        try {
            Intent sharingIntent = new Intent();
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
            sharingIntent.setType("text/plain");
            // The chooser lists any app that accepts plain text; a launch failure is only logged.
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));

        } catch (android.content.ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }

    }

    /**
     * Uses the Facebook share dialog; AUTOMATIC mode lets the SDK choose between the installed app
     * and a web dialog.
     */
    private void shareOnFacebook() {
        AnalyticsLogger.logEvent(analytics, "ITEM_ID_REWARD_SHARING_FACEBOOK",
                null, "CONTENT_TYPE_ACTION", "earn_virtual_currency");

        if (!PreferenceHelper.getBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_SHARING_FACEBOOK", false)) {
            extendAdsFreeTime();
            PreferenceHelper.setBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_SHARING_FACEBOOK", true);
        }
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.jalvanor.scanner"))
                .build();
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);

    }

    private void followOnFacebook() {
        AnalyticsLogger.logEvent(analytics, "ITEM_ID_REWARD_FOLLOWING_FACEBOOK",
                null, "CONTENT_TYPE_ACTION", "earn_virtual_currency");

        if (!PreferenceHelper.getBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_FOLLOWING_FACEBOOK", false)) {
            extendAdsFreeTime();
            PreferenceHelper.setBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_FOLLOWING_FACEBOOK", true);
        }
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page/"));
        startActivity(webIntent);
    }

    /**
     * Opens another app's store page, trying the market: scheme first and falling back to the web
     * store URL when no store app handles it; if neither resolves, nothing opens and both failures
     * are only logged.
     */
    private void installRoundCorner() {
        AnalyticsLogger.logEvent(analytics, "ITEM_ID_REWARD_ROUND_CORNER",
                null, "CONTENT_TYPE_ACTION", "earn_virtual_currency");

        if (!PreferenceHelper.getBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_INSTALL_ROUND_CORNER", false)) {
            extendAdsFreeTime();
            PreferenceHelper.setBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_INSTALL_ROUND_CORNER", true);
        }
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jalvanor.roundcorner"));
            appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(appIntent);

        } catch (android.content.ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.jalvanor.roundcorner"));
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(marketIntent);
            } catch (android.content.ActivityNotFoundException anfe1) {
                anfe1.printStackTrace();
            }
        }
    }

    /**
     * Follows the same flow as installRoundCorner, with its own flag and target package.
     */
    private void installPhotoEditor() {
        AnalyticsLogger.logEvent(analytics, "ITEM_ID_REWARD_PE",
                null, "CONTENT_TYPE_ACTION", "earn_virtual_currency");

        if (!PreferenceHelper.getBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_INSTALL_PE", false)) {
            extendAdsFreeTime();
            PreferenceHelper.setBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_INSTALL_PE", true);
        }
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jalvanor.easyphotoeditor"));
            appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(appIntent);

        } catch (android.content.ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.jalvanor.easyphotoeditor"));
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(marketIntent);
            } catch (android.content.ActivityNotFoundException anfe1) {
                anfe1.printStackTrace();
            }
        }
    }

    /**
     * Opens this app's own store page, found through getPackageName(), so the review target
     * follows whatever package the app is built as.
     */
    private void writeReview() {
        AnalyticsLogger.logEvent(analytics, "ITEM_ID_REWARD_WRITE_REVIEW",
                null, "CONTENT_TYPE_ACTION", "earn_virtual_currency");

        if (!PreferenceHelper.getBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_WRITE_REVIEW_CLICKED", false)) {
            extendAdsFreeTime();
            PreferenceHelper.setBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_WRITE_REVIEW_CLICKED", true);
        }
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(appIntent);

        } catch (android.content.ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(marketIntent);
            } catch (android.content.ActivityNotFoundException anfe1) {
                anfe1.printStackTrace();
            }
        }
    }

    private void onGetNowClicked() {
        AnalyticsLogger.logEvent(analytics, "ITEM_ID_REWARD_GET_NOW_BUTTON",
                null, "CONTENT_TYPE_ACTION", "earn_virtual_currency");

        // A loaded ad plays at once; otherwise a fresh load starts and the countdown polls it.
        if (rewardAd.isLoaded()) {
            //if ad is loaded, show it
            showRewardAd();
        } else {
            //if ad isn't load yet, countdown to check again
            loadRewardAd();
            countdownTask = new CountdownTask();
            countdownTask.execute();
        }
    }


    /**
     * Extends the stored ad-free end time by one day, starting from the later of now and the
     * current end, so rewards stack and past time does not count. Example: an end 3 hours from now
     * becomes 27 hours from now; an end 2 days ago, or no stored value, becomes 24 hours from now.
     */
    private void extendAdsFreeTime() {
        long showAds = PreferenceHelper.getLong(getApplicationContext(), "KEY_PREFERENCE_TIME_TO_SHOW_ADS", System.currentTimeMillis());
        if (showAds < System.currentTimeMillis())
            showAds = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int before it is added to the long.
        showAds += 24 * 60 * 60 * 1000;  //ads free for 1 day
        PreferenceHelper.setLong(getApplicationContext(), "KEY_PREFERENCE_TIME_TO_SHOW_ADS", showAds);
    }

    /**
     * Grants a day and then reads the new end back, so the time shown already includes this
     * reward. It runs for every completed video, so repeated videos keep stacking days with no
     * per-task flag.
     */
    private void showAdsFreeDialog() {
        extendAdsFreeTime();
        long adsEndTime = PreferenceHelper.getLong(getApplicationContext(), "KEY_PREFERENCE_TIME_TO_SHOW_ADS", System.currentTimeMillis());

        MessageDialogBuilder builder = new MessageDialogBuilder(this);
        // "KK" gives an hour from 0 to 11 beside the AM/PM marker; for example, 12:30 in the
        // afternoon prints as 00:30 PM.
        builder.setMessage(getResources().getString(R.string.great_enjoy_ads_free_version_until_s,
                new SimpleDateFormat("KK:mm a, MMM dd, yyyy", Locale.getDefault()).format(adsEndTime)));
        adsFreeDialog = builder.create();
        adsFreeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches do not close it; onDestroy dismisses it if it is still open.
        adsFreeDialog.setCanceledOnTouchOutside(false);
        adsFreeDialog.show();
    }

    private void showRewardAd() {
        // Immersive mode asks the SDK to play the video full screen with the system bars hidden.
        rewardAd.setImmersiveMode(true);
        rewardAd.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to request code 1; other results go no further than the superclass call
        // above.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "invited success", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "invited failed", Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids that are not listed fall through to default and do nothing.
        switch (v.getId()) {
            case R.id.bt_get_now:
                onGetNowClicked();
                break;
            case R.id.rl_write_review:
                writeReview();
                break;
            case R.id.rl_install_round_corner:
                installRoundCorner();
                break;
            case R.id.rl_install_pe:

                installPhotoEditor();

                break;
            case R.id.rl_following_facebook:
                followOnFacebook();
                break;
            case R.id.rl_sharing_facebook:
                shareOnFacebook();
                break;
            case R.id.rl_invitation:
                shareAppInvitation();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        analytics = FirebaseAnalytics.getInstance(this);

        // The listener is set before the first load so no callback is missed, and loading begins
        // at creation to give the ad time before the user taps get-now.
        rewardAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardAd.setRewardedVideoAdListener(this);
        loadRewardAd();

        Toolbar mainToolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);
        // getSupportActionBar can return null; when present, the title is hidden and the home
        // button shows as an up arrow.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }


        getNowButton = findViewById(R.id.bt_get_now);
        getNowButton.setOnClickListener(this);

        findViewById(R.id.rl_write_review).setOnClickListener(this);
        // Each tick view keeps its layout visibility until onResume reveals it from the stored
        // flag.
        reviewTick = findViewById(R.id.iv_review_tick);

        findViewById(R.id.rl_install_round_corner).setOnClickListener(this);
        roundCornerTick = findViewById(R.id.iv_round_corner_tick);

        findViewById(R.id.rl_install_pe).setOnClickListener(this);
        photoEditorTick = findViewById(R.id.iv_pe_tick);

        findViewById(R.id.rl_following_facebook).setOnClickListener(this);
        facebookFollowTick = findViewById(R.id.iv_facebook_tick);

        findViewById(R.id.rl_sharing_facebook).setOnClickListener(this);
        facebookShareTick = findViewById(R.id.iv_facebook_share_tick);

        findViewById(R.id.rl_invitation).setOnClickListener(this);
        invitationTick = findViewById(R.id.iv_invitation_tick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed before the activity goes away, so their windows do not
        // outlive it. The countdown stops, and its dialog closes without showing an ad or a toast.
        if (countdownTask != null)
            countdownTask.cancel(true);
        if (progressDialog != null) {
            progressDialog.setOnDismissListener(null);
            progressDialog.dismiss();
        }
        if (adsFreeDialog != null)
            adsFreeDialog.dismiss();
        // Releases the ad instance that is bound to this activity.
        rewardAd.destroy(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ad is paused and resumed together with the activity, as the SDK's lifecycle calls
        // require.
        rewardAd.pause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        rewardAd.resume(this);
        /*
         * check to show or hide tick view
         */
        if (PreferenceHelper.getBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_WRITE_REVIEW_CLICKED", false)) {
            reviewTick.setVisibility(View.VISIBLE);
        }

        if (PreferenceHelper.getBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_INSTALL_ROUND_CORNER", false)) {
            roundCornerTick.setVisibility(View.VISIBLE);
        }

        if (PreferenceHelper.getBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_INSTALL_PE", false)) {
            photoEditorTick.setVisibility(View.VISIBLE);
        }

        if (PreferenceHelper.getBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_FOLLOWING_FACEBOOK", false)) {
            facebookFollowTick.setVisibility(View.VISIBLE);
        }

        if (PreferenceHelper.getBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_SHARING_FACEBOOK", false)) {
            facebookShareTick.setVisibility(View.VISIBLE);
        }

        if (PreferenceHelper.getBoolean(getApplicationContext(), "KEY_PREFERENCE_REWARD_INVITATION", false)) {
            invitationTick.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Called by the SDK when the user has earned the video's reward; it grants one day and shows
     * the confirmation dialog.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        showAdsFreeDialog();
    }

    /**
     * Left empty because load state is polled through isLoaded by onGetNowClicked and the
     * countdown; a failed load shows only as the countdown's toast.
     */
    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    /**
     * Waits for the ad to load: the dialog work runs on the UI thread, while the sleeping runs on
     * a background thread for about 9 seconds (10 × 900 ms), publishing 9 down to 0. Each way the
     * countdown ends dismisses progressDialog, whose listener then chooses between the ad and the
     * toast.
     */
    private class CountdownTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBuilder = new ProgressDialogBuilder(RewardActivity.this);
            // Starts at 10 to match the countdown, which then publishes 9 down to 0.
            progressBuilder.setProgress(10);
            progressDialog = progressBuilder.create();
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (rewardAd.isLoaded()) {
                        showRewardAd();
                    } else
                        Toast.makeText(getApplicationContext(), R.string.cannot_load_reward_video_right_now_please_come_back_later, Toast.LENGTH_LONG).show();
                }
            });
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // It cannot be dismissed by an outside touch, so dismissal comes from the countdown or
            // from onDestroy.
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs ten iterations of 900 ms; for example, i = 9 is published after 0.9 s and i = 0
            // after about 9 s.
            for (int i = 9; i >= 0; i--) {
                try {
                    Thread.sleep(900);
                    publishProgress(i);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // cancelled: the countdown ends here
                    return null;
                }

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            progressBuilder.setProgress(values[0]);

            // Runs on the UI thread at every tick, so the ad can appear up to 900 ms after it
            // finishes loading.
            if (rewardAd.isLoaded()) {
                //if ad is loaded, show it
                cancel(true);

                // The dismiss has to happen here: once the task is cancelled, AsyncTask calls
                // onCancelled instead of onPostExecute, so nothing else would close the dialog.
                // The dismiss listener then finds the loaded ad and shows it.
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Reached when the countdown finishes without being cancelled; dismissing triggers one
            // last isLoaded check in the listener, which plays the ad or shows the toast.
            progressDialog.dismiss();
        }
    }
}
