/*
 * Defines the public ad API that WTAds implements: registering and removing sized ad views,
 * creating BrandBoost and interstitial objects, switching the activity, setting the pause delegate
 * and log level, and shutting down.
 */
package com.oblario.wtads;

import android.app.Activity;

import com.oblario.brandboost.BrandBoost;
import com.oblario.brandboost.BrandBoostCallbacks;

public interface WTAdsAPI {
    public static final String VERSION = "1.0.1.6";

    /**
     * A list of supported ad sizes, in pixels.
     */
    public enum AdSizes {
        /**
         * WTAds maps each constant to its width and height through its own tables, so the order
         * here does not decide any size.
         */
        AdSize160x600, AdSize200x200, AdSize250x250, AdSize300x250, AdSize300x50, AdSize320x50, AdSize728x90, AdSize1024x90
    }

    AdView registerAdView(AdSizes adSizes, String placementID, AdViewDelegate delegate);

    BrandBoost brandBoost(boolean useAutoHover, BrandBoostCallbacks eventHandler);

    void setLogLevel(int logLevel);

    Interstitial interstitial(InterstitialDelegate delegate, boolean playFromUrl);

    void shutdown();

    void unregisterAllAdViews();

    void unregisterAdView(AdView adView);

    void setActivity(Activity activity);

    Activity getActivity();

    void setDelegate(WTAdsDelegate delegate);

    WTAdsDelegate getDelegate();

    /**
     * Version.
     */
    public String getVersion();
}
