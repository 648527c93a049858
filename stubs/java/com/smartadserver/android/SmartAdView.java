/* Stand-in for the Smart AdServer ad SDK's view (an ad service): a plain placeholder ad, see stubs.PlaceholderAdView. */
package com.smartadserver.android;

import android.app.Activity;

import stubs.PlaceholderAdView;

public class SmartAdView extends PlaceholderAdView {

	public SmartAdView(Activity activity) {
		super(activity, "Smart AdServer", 0xFFD81B60);
	}
}
