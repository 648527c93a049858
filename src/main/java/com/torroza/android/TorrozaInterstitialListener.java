package com.torroza.android;

/**
 * Interstitial Ad event notifier.
 */
public interface TorrozaInterstitialListener {

    /**
     * Interstitial ad arrives.
     * @param interstitial Ad
     */
    void onInterstitialReceived(TorrozaInterstitial interstitial);

    /**
     * Interstitial ad does not arrive due to connection, server, filtering or any reason.
     * @param interstitial Ad
     */
    void onInterstitialFailedToReceive(TorrozaInterstitial interstitial);

    /**
     * Interstitial ad is displayed.
     * @param interstitial Ad, or null if there was no ad to display
     */
    void onInterstitialDisplay(TorrozaInterstitial interstitial);
}
