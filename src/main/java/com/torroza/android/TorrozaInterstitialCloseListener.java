package com.torroza.android;

/**
 * Interstitial Ad close notifier.
 */
public interface TorrozaInterstitialCloseListener {

    /**
     * Interstitial ad display is finished. Time to dispose of Interstitial object. Any further
     * interaction with interstitial is not valid
     * @param interstitial Ad
     */
    void onInterstitialClose(TorrozaInterstitial interstitial);

}
