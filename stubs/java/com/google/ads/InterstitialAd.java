/* Stand-in for the Google Ads SDK's interstitial (an ad service): a plain placeholder ad shown full screen. */
package com.google.ads;

import android.app.Activity;

import stubs.PlaceholderAdView;

public class InterstitialAd implements Ad {

	private final PlaceholderAdView m_view;
	private final String m_unitId;
	private AdListener m_listener;

	public InterstitialAd(Activity activity, String adUnitId) {
		m_view = new PlaceholderAdView(activity, "Google Ads", 0xFF1E88E5);
		m_unitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	/**
	 * The request is ignored, unlike the SDK, which sends its targeting with the ad call.
	 */
	public void loadAd(AdRequest request) {
		m_view.load(m_unitId, new PlaceholderAdView.AdListener() {
			@Override public void onSuccess() {
				if (m_listener != null) m_listener.onReceiveAd(InterstitialAd.this);
			}

			@Override public void onFailure(Throwable error) {
				if (m_listener != null) m_listener.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.INVALID_REQUEST);
			}
		});
	}

	public void show() {
		m_view.showFullScreen(new Runnable() {
			@Override public void run() {
				if (m_listener != null) m_listener.onDismissScreen(InterstitialAd.this);
			}
		});
		if (m_listener != null) m_listener.onPresentScreen(this);
	}
}
