/* Stand-in for the InMobi ad SDK's interstitial (an ad service): a plain placeholder ad shown full screen. */
package com.inmobi.androidsdk;

import android.app.Activity;

import stubs.PlaceholderAdView;

public class IMAdInterstitial {

	public enum State {
		INIT,
		READY
	}

	private final PlaceholderAdView m_view;
	private final String m_appId;
	private IMAdInterstitialListener m_listener;
	private State m_state = State.INIT;

	public IMAdInterstitial(Activity activity, String appId) {
		m_view = new PlaceholderAdView(activity, "InMobi", 0xFFF4511E);
		m_appId = appId;
	}

	public void setImAdInterstitialListener(IMAdInterstitialListener listener) {
		m_listener = listener;
	}

	public State getState() {
		return m_state;
	}

	/**
	 * The request is ignored, unlike the SDK, which sends its parameters with the ad call.
	 */
	public void loadNewAd(IMAdRequest request) {
		m_view.load(m_appId, new PlaceholderAdView.AdListener() {
			@Override public void onSuccess() {
				m_state = State.READY;
				if (m_listener != null) m_listener.onAdRequestLoaded(IMAdInterstitial.this);
			}

			@Override public void onFailure(Throwable error) {
				m_state = State.INIT;
				if (m_listener != null) m_listener.onAdRequestFailed(IMAdInterstitial.this, IMAdRequest.ErrorCode.INVALID_REQUEST);
			}
		});
	}

	public void show() {
		m_view.showFullScreen(new Runnable() {
			@Override public void run() {
				m_state = State.INIT;
				if (m_listener != null) m_listener.onDismissAdScreen(IMAdInterstitial.this);
			}
		});
		if (m_listener != null) m_listener.onShowAdScreen(this);
	}
}
