/* Stand-in for the InMobi ad SDK (an ad service): the interstitial listener the app implements. */
package com.inmobi.androidsdk;

public interface IMAdInterstitialListener {
	void onAdRequestLoaded(IMAdInterstitial adInterstitial);
	void onAdRequestFailed(IMAdInterstitial adInterstitial, IMAdRequest.ErrorCode errorCode);
	void onShowAdScreen(IMAdInterstitial adInterstitial);
	void onDismissAdScreen(IMAdInterstitial adInterstitial);
}
