/* Stand-in for the MoPub ad SDK's view (an ad service): a plain placeholder ad, see stubs.PlaceholderAdView. */
package com.mopub.android;

import android.app.Activity;

import stubs.PlaceholderAdView;

public class MoPubView extends PlaceholderAdView {

	public MoPubView(Activity activity) {
		super(activity, "MoPub", 0xFF546E7A);
	}
}
