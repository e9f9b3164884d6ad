package com.oblario.wtads;

/**
 * Delegate called when WTAds pauses/resumes the app.
 * 
 */
public interface WTAdsDelegate {
    /**
     * Called when WTAds wants to pause the app.
     */
    void appShouldPause();

    /**
     * Called when WTAds wants to resume the app.
     */
    void appShouldResume();
}
