/* Stand-in for the Google Ads SDK's banner (an ad service): a plain placeholder ad, see stubs.PlaceholderAdView. */
package com.google.ads;

import android.app.Activity;

import stubs.PlaceholderAdView;

public class AdView extends PlaceholderAdView implements Ad {

	private final String m_unitId;
	private com.google.ads.AdListener m_adListener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity, "Google Ads", 0xFF1E88E5);
		m_unitId = adUnitId;
		setMinimumHeight((int) (size.height * activity.getResources().getDisplayMetrics().density));
	}

	public void setAdListener(com.google.ads.AdListener listener) {
		m_adListener = listener;
	}

	public void loadAd(AdRequest request) {
		load(m_unitId, new PlaceholderAdView.AdListener() {
			@Override public void onSuccess() {
				if (m_adListener != null) m_adListener.onReceiveAd(AdView.this);
			}

			@Override public void onFailure(Throwable error) {
				if (m_adListener != null) m_adListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.INVALID_REQUEST);
			}
		});
	}

	/**
	 * Only drops the listener, unlike the SDK, whose destroy also releases the ad view's
	 * resources.
	 */
	public void destroy() {
		setAdListener(null);
	}
}
