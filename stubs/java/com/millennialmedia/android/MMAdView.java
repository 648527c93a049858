/* Stand-in for the Millennial Media ad SDK's view (an ad service): a plain placeholder ad, see stubs.PlaceholderAdView. */
package com.millennialmedia.android;

import android.app.Activity;

import stubs.PlaceholderAdView;

public class MMAdView extends PlaceholderAdView {

	public MMAdView(Activity activity) {
		super(activity, "Millennial Media", 0xFF3949AB);
	}
}
