/* Stand-in for the InMobi ad SDK's banner (an ad service): a plain placeholder ad, see stubs.PlaceholderAdView. */
package com.inmobi.androidsdk;

import android.app.Activity;

import stubs.PlaceholderAdView;

public class IMAdView extends PlaceholderAdView {

	public enum AnimationType {
		ANIMATION_OFF
	}

	private String m_appId;
	private IMAdListener m_adListener;

	public IMAdView(Activity activity, int adUnit, String appId) {
		super(activity, "InMobi", 0xFFF4511E);
		m_appId = appId;
	}

	/** The placeholder never animates. */
	public void setAnimationType(AnimationType type) {
	}

	/** The placeholder is loaded only when asked: the app drives reloads. */
	public void setRefreshInterval(int seconds) {
	}

	public void setIMAdListener(IMAdListener listener) {
		m_adListener = listener;
	}

	public void setAppId(String appId) {
		m_appId = appId;
	}

	public void loadNewAd() {
		load(m_appId, new PlaceholderAdView.AdListener() {
			@Override public void onSuccess() {
				if (m_adListener != null) m_adListener.onAdRequestCompleted(IMAdView.this);
			}

			@Override public void onFailure(Throwable error) {
				if (m_adListener != null) m_adListener.onAdRequestFailed(IMAdView.this, IMAdRequest.ErrorCode.INVALID_REQUEST);
			}
		});
	}
}
