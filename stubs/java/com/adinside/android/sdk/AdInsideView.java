/* Stand-in for the AdInside ad SDK's view (an ad service): a plain placeholder ad, see stubs.PlaceholderAdView. */
package com.adinside.android.sdk;

import android.app.Activity;

import stubs.PlaceholderAdView;

public class AdInsideView extends PlaceholderAdView {

	public AdInsideView(Activity activity) {
		super(activity, "AdInside", 0xFF5E35B1);
	}
}
