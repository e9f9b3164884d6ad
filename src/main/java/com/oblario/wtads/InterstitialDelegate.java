package com.oblario.wtads;

/**
 * Receives the events of an Interstitial.
 */
public interface InterstitialDelegate {
    /**
     * The interstitial's activity is about to show the ad.
     */
    void interstitialWillDisplay();

    /**
     * An ad has loaded; Interstitial.launch() shows it.
     */
    void interstitialReady();

    /**
     * The interstitial's activity has closed.
     */
    void interstitialDidHide();

    /**
     * The interstitial is closing: 0 when it completed or was closed by the user, 1 otherwise.
     */
    void interstitialClosing(int reason);

    /**
     * No ad could be loaded or shown.
     */
    void interstitialAdNotAvailable();

    void browserWillDisplay();

    void browserDidHide();
}
