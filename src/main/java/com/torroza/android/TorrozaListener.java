package com.torroza.android;

/**
 * Callbacks for banner ad events, each given the TorrozaAdView the event concerns.
 */
public interface TorrozaListener {
	/**
	 * The ad is displayed.
	 * @param adView TorrozaAdView that received the Ad.
	 */
	void onDisplayAd(TorrozaAdView adView);

	/**
	 * The adposition failed to generate an ad. Common reasons include
	 * lack of advertisements, lack of Internet connectivity, and timeouts.
	 * @param adView TorrozaAdView
	 */
	void onFailedToReceiveAd(TorrozaAdView adView);

	/**
	 * An Ad was received.
	 * @param adView TorrozaAdView
	 */
	void onReceiveAd(TorrozaAdView adView);
}
