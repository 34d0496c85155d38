/*
 * A single Robolectric test that launches MainActivity with the package's launcher intent and
 * prints what the start produced instead of asserting it. It prints the stored install time, the
 * headline of an ad built by the card factory, and two channel answers.
 */
package com.jalvanor.scanner;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

/**
 * Starts the app as the launcher does, under Robolectric, and prints what it did
 * (README: mvn -q test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        // If the package declares no launcher activity, this is null and is printed as null.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher intent: " + launch);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // -1 printed here means no install time was stored.
        System.out.println("install time recorded: " + app.getSharedPreferences("share_pref", Context.MODE_PRIVATE)
                .getLong("KEY_PREFERENCE_FIRST_TIME_INSTALL", -1));
        TextView headline = (TextView) GoogleMobileAdsPlugin.createNativeAd(activity.getFlutterEngine(), "cardNativeAd",
                new NativeAd("Headline", "Body", "Open"), null).getHeadlineView();
        System.out.println("cardNativeAd built an ad view with headline: " + headline.getText());
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // This uses the test's Reply, so "none" printed below means the handler gave no answer.
        MainActivityTest.Reply reply = new MainActivityTest.Reply();
        dart.invokeMethod("com.jalvanor.scanner/cloud", new io.flutter.plugin.common.MethodCall("isConnected",
                java.util.Collections.singletonMap("provider", "GOOGLE_DRIVE")), reply);
        System.out.println("cloud isConnected(GOOGLE_DRIVE): " + reply.value);
        // A fresh Reply per call keeps the earlier answer from being printed again.
        reply = new MainActivityTest.Reply();
        dart.invokeMethod("com.jalvanor.scanner/storage_path", new io.flutter.plugin.common.MethodCall("getStoragePath", "Documents"), reply);
        System.out.println("storage_path getStoragePath(Documents): " + reply.value);
    }
}
