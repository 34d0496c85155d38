/*
 * Inflates the layout chosen by type and fills its headline, body and call-to-action text views
 * from the ad. It then registers those views and the ad with the NativeAdView, which the caller
 * gets back.
 */
package platform;

import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.jalvanor.scanner.MainActivity;
import com.jalvanor.scanner.R;

import java.util.Map;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

/**
 * Builds a native ad's view in one of three layouts: 0 card, 1 doc, 2 full screen.
 */
public class NativeAdViewFactory implements GoogleMobileAdsPlugin.NativeAdFactory {
    /**
     * type is used directly as an index into this array, so it must be 0, 1 or 2; any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] LAYOUTS = {R.layout.native_ad_card, R.layout.native_ad_doc, R.layout.native_ad_full_screen};
    private final MainActivity activity;
    private final int type;

    public NativeAdViewFactory(MainActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions) {
        // The view is inflated without a parent, so the XML root's layout parameters are not
        // applied here.
        NativeAdView adView = (NativeAdView) LayoutInflater.from(activity).inflate(LAYOUTS[type], null);
        TextView headline = adView.findViewById(R.id.ad_headline);
        TextView body = adView.findViewById(R.id.ad_body);
        TextView callToAction = adView.findViewById(R.id.ad_call_to_action);
        headline.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
        callToAction.setText(nativeAd.getCallToAction());
        // These calls tell the ad view which child holds each asset. setNativeAd comes after them,
        // once the asset views are registered.
        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setCallToActionView(callToAction);
        adView.setNativeAd(nativeAd);
        return adView;
    }
}
