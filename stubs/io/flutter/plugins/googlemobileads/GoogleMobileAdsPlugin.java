/*
 * Stand-in for the Google Mobile Ads Flutter plugin: native-ad factories registered per engine by id;
 * createNativeAd is what the Dart side's native ad does: the registered factory builds its view.
 */
package io.flutter.plugins.googlemobileads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import io.flutter.embedding.engine.FlutterEngine;

public class GoogleMobileAdsPlugin {
    private static final Map<FlutterEngine, Map<String, NativeAdFactory>> factories = new WeakHashMap<>();

    public interface NativeAdFactory {
        NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions);
    }

    public static synchronized boolean registerNativeAdFactory(FlutterEngine engine, String factoryId, NativeAdFactory factory) {
        if (!factories.containsKey(engine)) {
            factories.put(engine, new HashMap<String, NativeAdFactory>());
        }
        // A second factory under an id replaces the first here and gives false; the real plugin
        // keeps the first factory.
        return factories.get(engine).put(factoryId, factory) == null;
    }

    public static synchronized NativeAdFactory unregisterNativeAdFactory(FlutterEngine engine, String factoryId) {
        return factories.containsKey(engine) ? factories.get(engine).remove(factoryId) : null;
    }

    public static synchronized NativeAdView createNativeAd(FlutterEngine engine, String factoryId, NativeAd nativeAd,
                                                           Map<String, Object> customOptions) {
        NativeAdFactory factory = factories.containsKey(engine) ? factories.get(engine).get(factoryId) : null;
        if (factory == null) {
            throw new IllegalStateException("Can't find NativeAdFactory with id: " + factoryId);
        }
        return factory.createNativeAd(nativeAd, customOptions);
    }
}
