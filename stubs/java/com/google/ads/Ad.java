/* Stand-in for the Google Ads SDK (an ad service): what an ad is; see stubs.PlaceholderAdView. */
package com.google.ads;

public interface Ad {
}
