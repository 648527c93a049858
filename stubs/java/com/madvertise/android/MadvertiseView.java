/* Stand-in for the madvertise ad SDK's view (an ad service): a plain placeholder ad, see stubs.PlaceholderAdView. */
package com.madvertise.android;

import android.app.Activity;

import stubs.PlaceholderAdView;

public class MadvertiseView extends PlaceholderAdView {

	public MadvertiseView(Activity activity) {
		super(activity, "madvertise", 0xFF6D4C41);
	}
}
