/* Stand-in for the InMobi ad SDK (an ad service): the banner listener the app implements. */
package com.inmobi.androidsdk;

public interface IMAdListener {
	void onAdRequestCompleted(IMAdView adView);
	void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode);
	void onShowAdScreen(IMAdView adView);
	void onDismissAdScreen(IMAdView adView);
}
