/* Stand-in for the Adfonic ad SDK's view (an ad service): a plain placeholder ad, see stubs.PlaceholderAdView. */
package com.adfonic.android;

import android.app.Activity;

import stubs.PlaceholderAdView;

public class AdfonicAdView extends PlaceholderAdView {

	public AdfonicAdView(Activity activity) {
		super(activity, "Adfonic", 0xFF00897B);
	}

	/** The client address the ad is asked for; the placeholder is the same for every address. */
	public void setIp(String ip) {
	}

	public void refreshAd(String adSlotId) {
		refreshAd(adSlotId, false);
	}
}
