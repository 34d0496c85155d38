/*
 * Hosts the Flutter UI and bridges it to native code. configureFlutterEngine registers three
 * native ad factories and method channels for cloud, storage-path and foreground-service calls,
 * and cleanUpFlutterEngine removes the ad factories again. onActivityResult finishes Google Drive
 * and Evernote sign-ins and storage-picker requests, onResume finishes a pending Dropbox sign-in,
 * and onCreate records the first install time. Each cloud provider is fetched from CloudProviders
 * by key and reports its outcome through its listener.
 */
package com.jalvanor.scanner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dropbox.core.v2.DbxClientV2;

import cloud.CloudProviders;

import com.dropbox.core.android.AuthActivity;
import com.evernote.client.android.EvernoteSession;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import com.dropbox.core.DbxRequestConfig;

import com.dropbox.core.http.StandardHttpRequestor;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import platform.ChannelHandler;
import platform.NativeAdViewFactory;

import providers.DropboxProvider;
import providers.EvernoteProvider;
import providers.GoogleDriveProvider;

import shared.InstallState;

import storage.StoragePathHandler;

import java.util.HashMap;

public class MainActivity extends FlutterActivity {

    public static final int NO_REQUEST = 0;
    public StoragePathHandler storagePathHandler;

    /**
     * Both handlers are the same class told apart by the second argument: 0 serves the
     * foreground_service channel and 1 serves the cloud channel.
     */
    public final ChannelHandler foregroundServiceHandler = new ChannelHandler(this, 0);
    public final ChannelHandler cloudHandler = new ChannelHandler(this, 1);

    @Override
    public final void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The three factory names registered here must match the ones that cleanUpFlutterEngine
        // unregisters. The docNativeAd factory takes 1 and fullScreenNativeAd takes 2.
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "cardNativeAd",
                new NativeAdViewFactory(this, 0));

        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "fullScreenNativeAd",
                new NativeAdViewFactory(this, 2));

        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "docNativeAd",
                new NativeAdViewFactory(this, 1));

        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.jalvanor.scanner/cloud");
        methodChannel.setMethodCallHandler(cloudHandler);

        // The handler is stored in a field because onActivityResult later completes its pending
        // picker result; until this runs the field is null and picker results are ignored.
        StoragePathHandler handler = new StoragePathHandler();
        handler.cache = new HashMap<>();
        handler.activity = this;
        MethodChannel storagePathChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.jalvanor.scanner/storage_path");
        storagePathChannel.setMethodCallHandler(handler);
        storagePathHandler = handler;

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.jalvanor.scanner/foreground_service").setMethodCallHandler(foregroundServiceHandler);
    }

    @Override
    public final void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "cardNativeAd");
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "fullScreenNativeAd");
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "docNativeAd");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Request code 100 carries the Google Drive sign-in result. Any result other than
        // RESULT_OK skips the sign-in task and only reports failure.
        if (requestCode == 100) {
            GoogleDriveProvider cloud = (GoogleDriveProvider) CloudProviders.get(getApplicationContext(), "GOOGLE_DRIVE");
            Log.d("easy_scanner", "GoogleDrive: onSignInCallback = " + resultCode);
            if (resultCode == RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(resultData);
                try {
                    // getResult throws ApiException when sign-in failed, which moves the flow to
                    // the catch block, where the connection flag is cleared and the drive service
                    // nulled.
                    task.getResult(ApiException.class);
                    cloud.setConnected(true);
                    cloud.driveService = GoogleDriveProvider.createDriveService(cloud.context);
                    // The connected flag and drive service are set before the listener runs, so
                    // the listener sees a ready provider.
                    cloud.listener.onConnected();
                } catch (ApiException e) {
                    cloud.setConnected(false);
                    cloud.driveService = null;
                    cloud.listener.onConnectionFailed();
                }
            } else {
                cloud.listener.onConnectionFailed();
            }
        } else if (requestCode == EvernoteSession.REQUEST_CODE_LOGIN) {
            EvernoteProvider cloud = (EvernoteProvider) CloudProviders.get(getApplicationContext(), "EVERNOTE");
            if (resultCode == RESULT_OK) {
                // Here the listener is called before setConnected, so it still sees the previous
                // connected state.
                cloud.listener.onConnected();
                cloud.setConnected(true);
            } else {
                cloud.listener.onConnectionFailed();
                cloud.setConnected(false);
            }
        } else {
            // 3579 is the storage picker's request code. Without a pending result there is nothing
            // to answer and the intent is dropped.
            if (storagePathHandler != null && requestCode == 3579) {
                MethodChannel.Result callback = storagePathHandler.pendingResult;
                if (callback != null) {
                    // Success needs RESULT_OK, a non-null intent and a non-null data Uri; any
                    // missing piece answers the channel with the PickerFailed error.
                    if (resultCode == RESULT_OK && resultData != null && resultData.getData() != null) {
                        Uri uri = resultData.getData();
                        storagePathHandler.pickedPath = uri.toString();
                        callback.success(storagePathHandler.pickedPath);
                    } else {
                        callback.error(null, "PickerFailed", null);
                    }
                    // Cleared after answering so each MethodChannel.Result is completed at most
                    // once.
                    storagePathHandler.pendingResult = null;
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context app = getApplicationContext();
        // A value of -1 means the key was never written, so this is the first launch. The install
        // time is then stored, and later launches skip this block.
        if (app.getSharedPreferences("share_pref", MODE_PRIVATE).getLong("KEY_PREFERENCE_FIRST_TIME_INSTALL", -1L)
                == -1L) {
            InstallState.isFirstInstall = true;
            long installTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = app.getSharedPreferences("share_pref", MODE_PRIVATE).edit();
            editor.putLong("KEY_PREFERENCE_FIRST_TIME_INSTALL", installTime);
            editor.apply();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        DropboxProvider cloud = (DropboxProvider) CloudProviders.get(getApplicationContext(), "DROP_BOX");
        // The flag is cleared first, so each pending authorization is handled on a single resume
        // only.
        if (cloud.authPending) {
            cloud.authPending = false;
            SharedPreferences preference = cloud.context.getSharedPreferences("preference_cloud_provider",
                    MODE_PRIVATE);

            Intent authResult = AuthActivity.result;
            String accessToken;
            if (authResult != null) {
                String token = authResult.getStringExtra("ACCESS_TOKEN");
                // The value stored as the access token comes in the ACCESS_SECRET extra
                accessToken = authResult.getStringExtra("ACCESS_SECRET");
                String uid = authResult.getStringExtra("UID");
                // Any missing or empty token, secret or uid discards the whole result, so no value
                // is saved.
                if (token == null || token.equals("") || accessToken == null || accessToken.equals("")
                        || uid == null || uid.equals("")) {
                    accessToken = null;
                }
            } else {
                accessToken = null;
            }
            if (!TextUtils.isEmpty(accessToken)) {
                preference.edit().putString("key_access_token", accessToken).apply();
            }

            // Reads the stored token again, so a token saved on an earlier run still connects when
            // this flow yielded none.
            accessToken = preference.getString("key_access_token", null);
            if (!TextUtils.isEmpty(accessToken)) {
                Log.d("easy_scanner", "DropBox connect SUCCESS!!!");
                DbxRequestConfig config = DbxRequestConfig.newBuilder("easy_scanner")
                        .withHttpRequestor(StandardHttpRequestor.INSTANCE).build();
                // The client is a static field of DropboxProvider and is shared by all users of
                // the class.
                DropboxProvider.client = new DbxClientV2(config, accessToken);
                cloud.setConnected(true);
                if (cloud.listener != null) cloud.listener.onConnected();
            } else {
                Log.d("easy_scanner", "DropBox connect FAIL!!!");
                cloud.setConnected(false);
                if (cloud.listener != null) cloud.listener.onConnectionFailed();
            }
            // The listener is dropped after one outcome, so a later resume cannot notify it again.
            cloud.listener = null;
        }
    }
}
