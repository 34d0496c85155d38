/*
 * Robolectric tests that drive MainActivity through its Flutter channels the way the Dart side
 * would. Each call goes through the engine's DartExecutor with a Reply that records the answer.
 * Activity results are fed back through the shadow activity so that the sign-in and picker flows
 * complete. Started services are built and given their start commands by hand. Static state that
 * outlives one activity is reset where a test depends on it.
 */
package com.jalvanor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import cloud.CloudProviders;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;
import providers.DropboxProvider;
import providers.GoogleDriveProvider;
import shared.InstallState;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application context, used to read shared preferences and to look up the same provider
     * instances the activity uses.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The Dart side's end of a call: what the platform answered. */
    static class Reply implements MethodChannel.Result {
        /**
         * "none" marks a call not yet answered, which is different from a call answered with null;
         * the folder picker test relies on this.
         */
        Object value = "none";

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the message is kept, so an error "PickerFailed" reads "error PickerFailed".
            value = "error " + errorMessage;
        }

        @Override
        public void notImplemented() {
            value = "notImplemented";
        }
    }

    /**
     * The channel name gets the "com.jalvanor.scanner/" prefix. The Reply is returned at once, and
     * its value changes whenever the handler answers, which may be later for calls that wait on an
     * activity result.
     */
    private static Reply call(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().invokeMethod("com.jalvanor.scanner/" + channel,
                new MethodCall(method, arguments), reply);
        return reply;
    }

    /**
     * Even positions are keys and odd positions are values. For example, args("docName",
     * "Invoice", "docSize", 3) gives {docName=Invoice, docSize=3}.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static MainActivity start() {
        // setup runs create, start and resume, so everything MainActivity configures while
        // starting is in place.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The result of the activity that the last call started, as Android returns it. */
    private static int answer(MainActivity activity, int resultCode, Intent data) {
        // Takes the next activity started for a result and delivers the given result code and data
        // for it. It returns the request code, so a test can check which flow was launched.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.requestCode;
    }

    @Test
    public void firstStartRecordsTheInstallTimeOnce() {
        // The flag is static, so it is cleared before each start to see only what that start sets.
        InstallState.isFirstInstall = false;
        start();
        assertTrue(InstallState.isFirstInstall);
        long installed = app.getSharedPreferences("share_pref", Context.MODE_PRIVATE).getLong("KEY_PREFERENCE_FIRST_TIME_INSTALL", -1);
        // The stored time must be within one hour (3,600,000 ms) of now.
        assertEquals(System.currentTimeMillis(), installed, 60 * 60 * 1000);

        // On the second start the stored time already exists, so the flag stays false and the time
        // is unchanged.
        InstallState.isFirstInstall = false;
        start();
        assertEquals(false, InstallState.isFirstInstall);
        assertEquals(installed, app.getSharedPreferences("share_pref", Context.MODE_PRIVATE).getLong("KEY_PREFERENCE_FIRST_TIME_INSTALL", -1));
    }

    @Test
    public void theEngineGetsTheAdFactoriesAndChannelsUntilCleanUp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FlutterEngine engine = controller.get().getFlutterEngine();
        // One ad is used for all three factory ids. Each id must inflate a layout with all three
        // text views and get the same ad back.
        NativeAd ad = new NativeAd("Scan more", "Faster scans", "Install");
        for (String factory : new String[]{"cardNativeAd", "docNativeAd", "fullScreenNativeAd"}) {
            NativeAdView view = GoogleMobileAdsPlugin.createNativeAd(engine, factory, ad, null);
            assertEquals("Scan more", ((TextView) view.getHeadlineView()).getText().toString());
            assertEquals("Faster scans", ((TextView) view.getBodyView()).getText().toString());
            assertEquals("Install", ((TextView) view.getCallToActionView()).getText().toString());
            assertEquals(ad, view.getNativeAd());
        }
        // On a fresh start Evernote is not connected, so the cloud channel answers false.
        assertEquals(false, call(controller.get(), "cloud", "isConnected", args("provider", "EVERNOTE")).value);
        Reply path = call(controller.get(), "storage_path", "getStoragePath", "Documents");
        assertTrue(((String) path.value).endsWith("Documents"));
        // The path is cached under the type string it was asked for.
        assertEquals(path.value, controller.get().storagePathHandler.cache.get("Documents"));
        // An unknown method on the service channel gets notImplemented, not an error.
        assertEquals("notImplemented", call(controller.get(), "foreground_service", "pause", null).value);

        // Destroying the activity must unregister the ad factories, so a later lookup by id throws
        // IllegalStateException.
        controller.destroy();
        try {
            GoogleMobileAdsPlugin.createNativeAd(engine, "docNativeAd", ad, null);
            fail("the factory is still registered");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void foregroundServiceChannelStartsUpdatesAndCompletesTheUpload() {
        MainActivity activity = start();
        // Robolectric only records started services, so the test builds NotiService from the
        // recorded intent and delivers the start command itself, with start id 1.
        call(activity, "foreground_service", "start", args("docName", "Invoice", "docSize", 3));
        Intent started = shadowOf(activity).getNextStartedService();
        NotiService service = Robolectric.buildService(NotiService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        Notification first = shadowOf(service).getLastForegroundNotification();
        assertEquals("Uploading Invoice… 0/3", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, first.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The notification stays ongoing while the upload is in progress.
        assertEquals(Notification.FLAG_ONGOING_EVENT, first.flags & Notification.FLAG_ONGOING_EVENT);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each update is a new start command with start id progress + 1. The progress shows as
        // text in notification 100, for example "Uploading Invoice… 2/3".
        for (int progress = 1; progress <= 3; progress++) {
            call(activity, "foreground_service", "update", args("docName", "Invoice", "docSize", 3, "progress", progress));
            service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, progress + 1);
            Notification shown = shadowOf(manager).getNotification(100);
            assertEquals("Uploading Invoice… " + progress + "/3", shown.extras.getString(Notification.EXTRA_TEXT));
            if (progress == 2) {
                assertEquals(2, shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }
        // Once progress reaches docSize (3 of 3), the same notification becomes "Invoice
        // uploaded". The progress bar is removed (max 0) and the ongoing flag is cleared.
        Notification done = shadowOf(manager).getNotification(100);
        assertEquals("Invoice uploaded", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
        // an update that reaches a new instance, after the system killed the old one, starts it in the foreground
        NotiService restarted = Robolectric.buildService(NotiService.class, started).create().get();
        call(activity, "foreground_service", "update", args("docName", "Invoice", "docSize", 3, "progress", 2));
        // The new instance's first command is an update with start id 1, yet it must call
        // startForeground showing progress 2.
        restarted.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 1);
        assertEquals(2, shadowOf(restarted).getLastForegroundNotification().extras.getInt(Notification.EXTRA_PROGRESS));
        call(activity, "foreground_service", "stop", null);
        // "stop" must send a stop for the NotiService component.
        assertEquals(NotiService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void googleDriveSignInConnectsWithADriveServiceOrFails() {
        MainActivity activity = start();
        // An OK result whose intent has no account still counts as a failure, and the sign-in used
        // request code 100.
        Reply failed = call(activity, "cloud", "connect", args("provider", "GOOGLE_DRIVE"));
        assertEquals(100, answer(activity, Activity.RESULT_OK, new Intent()));
        assertEquals(false, failed.value);

        Reply connected = call(activity, "cloud", "connect", args("provider", "GOOGLE_DRIVE"));
        // An account plus a success status answers true, sets the provider's driveService and
        // makes isConnected true.
        Intent signedIn = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault())
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        answer(activity, Activity.RESULT_OK, signedIn);
        assertEquals(true, connected.value);
        assertNotNull(((GoogleDriveProvider) CloudProviders.get(app, "GOOGLE_DRIVE")).driveService);
        assertEquals(true, call(activity, "cloud", "isConnected", args("provider", "GOOGLE_DRIVE")).value);

        Reply cancelled = call(activity, "cloud", "connect", args("provider", "GOOGLE_DRIVE"));
        // A cancelled sign-in with no data answers false.
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals(false, cancelled.value);
    }

    @Test
    public void evernoteLoginConnectsOrFails() {
        MainActivity activity = start();
        Reply connected = call(activity, "cloud", "connect", args("provider", "EVERNOTE"));
        // Evernote's login uses request code 14390. There, OK alone, even with null data, counts
        // as connected.
        assertEquals(14390, answer(activity, Activity.RESULT_OK, null));
        assertEquals(true, connected.value);
        assertEquals(true, call(activity, "cloud", "isConnected", args("provider", "EVERNOTE")).value);

        Reply failed = call(activity, "cloud", "connect", args("provider", "EVERNOTE"));
        // A cancelled login answers false and also leaves isConnected false afterwards.
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals(false, failed.value);
        assertEquals(false, call(activity, "cloud", "isConnected", args("provider", "EVERNOTE")).value);
    }

    @Test
    public void dropboxAuthCompletesOnResumeAndAnEarlierTokenStillConnects() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DropboxProvider dropbox = (DropboxProvider) CloudProviders.get(app, "DROP_BOX");
        // Stored tokens and the static client are cleared so that earlier tests cannot make this
        // connect succeed.
        dropbox.context.getSharedPreferences("preference_cloud_provider", Context.MODE_PRIVATE).edit().clear().commit();
        DropboxProvider.client = null;

        // The auth result that the next resume reads. With an empty secret, the connect must fail
        // and no client is built.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "").putExtra("UID", "7");
        Reply failed = call(controller.get(), "cloud", "connect", args("provider", "DROP_BOX"));
        assertEquals(AuthActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Pause then resume is the same path as coming back from the auth screen, where the
        // pending Dropbox sign-in is finished.
        controller.pause().resume();
        assertEquals(false, failed.value);
        assertNull(DropboxProvider.client);

        // A non-empty secret connects, builds the client and stores "token-1" under
        // key_access_token.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "token-1").putExtra("UID", "7");
        Reply connected = call(controller.get(), "cloud", "connect", args("provider", "DROP_BOX"));
        controller.pause().resume();
        assertEquals(true, connected.value);
        assertNotNull(DropboxProvider.client);
        assertEquals("token-1", dropbox.context.getSharedPreferences("preference_cloud_provider", Context.MODE_PRIVATE)
                .getString("key_access_token", null));

        // With no new auth result and no client, the token stored by the previous step must still
        // connect and rebuild the client.
        AuthActivity.result = null;
        DropboxProvider.client = null;
        Reply again = call(controller.get(), "cloud", "connect", args("provider", "DROP_BOX"));
        controller.pause().resume();
        assertEquals(true, again.value);
        assertNotNull(DropboxProvider.client);
    }

    @Test
    public void folderPickerAnswersThePendingCallWithTheUriOrPickerFailed() {
        MainActivity activity = start();
        // The call stays unanswered until the picker returns, so its value is still "none".
        Reply picked = call(activity, "storage_path", "pickFolder", null);
        assertEquals("none", picked.value);
        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AScans");
        // The picker uses request code 3579, and its tree uri string becomes both the answer and
        // pickedPath.
        assertEquals(3579, answer(activity, Activity.RESULT_OK, new Intent().setData(folder)));
        assertEquals(folder.toString(), picked.value);
        assertEquals(folder.toString(), activity.storagePathHandler.pickedPath);

        Reply cancelled = call(activity, "storage_path", "pickFolder", null);
        // A cancelled picker and an OK result without a uri both answer the PickerFailed error.
        // Afterwards no pending call is left.
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals("error PickerFailed", cancelled.value);
        Reply empty = call(activity, "storage_path", "pickFolder", null);
        answer(activity, Activity.RESULT_OK, new Intent());
        assertEquals("error PickerFailed", empty.value);
        assertNull(activity.storagePathHandler.pendingResult);
    }
}
