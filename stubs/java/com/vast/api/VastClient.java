/*
 * Stand-in for the VAST video-ad client (an ad service): a plain placeholder pre-roll. Given a tag
 * URL it covers the video with a placeholder that starts, runs a few seconds and completes (a tap
 * is a click); given none it reports that no ad came. Listeners hear it on the main thread.
 */
package com.vast.api;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import stubs.PlaceholderAdView;

public final class VastClient {

	public interface AdListener {
		void onReceiveAd();
		void onFailedToReceiveAd();
		void onStartAd();
		void onClickAd();
		void onCompleteAd();
		void onError();
	}

	/** How long the placeholder pre-roll runs. */
	public static final long DURATION_MS = 5000;

	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static PlaceholderAdView s_view;
	private static Runnable s_complete;

	private VastClient() {
	}

	public static void showAd(final FrameLayout layout, VideoView video, String tagUrl, String extra, final AdListener listener) {
		cancelAd(layout, video);
		final PlaceholderAdView view = new PlaceholderAdView(layout.getContext(), "VAST pre-roll", 0xFF263238);
		s_view = view;
		view.load(tagUrl, new PlaceholderAdView.AdListener() {
			@Override public void onSuccess() {
				if (s_view != view) return;
				layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				s_complete = new Runnable() {
					@Override public void run() {
						end(layout);
						listener.onCompleteAd();
					}
				};
				view.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						end(layout);
						listener.onClickAd();
					}
				});
				listener.onReceiveAd();
				listener.onStartAd();
				MAIN.postDelayed(s_complete, DURATION_MS);
			}

			@Override public void onFailure(Throwable error) {
				if (s_view == view) listener.onFailedToReceiveAd();
			}
		});
	}

	public static void cancelAd(FrameLayout layout, VideoView video) {
		end(layout);
	}

	private static void end(FrameLayout layout) {
		if (s_complete != null) MAIN.removeCallbacks(s_complete);
		if (s_view != null) layout.removeView(s_view);
		s_complete = null;
		s_view = null;
	}
}
