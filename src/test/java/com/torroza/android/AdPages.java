package com.torroza.android;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

/** Robolectric's WebView loads no page: tests find an ad's page and finish its loading by hand. */
public final class AdPages {

	private AdPages() {
	}

	/** The page of the ad the view shows or loads, null before it has one. */
	public static WebView page(TorrozaAdView view) {
		return view.m_Layout == null ? null : (WebView) ((ViewGroup) view.m_Layout.getView()).getChildAt(0);
	}

	/** The ad's page loads. */
	public static WebView load(TorrozaAdView view) {
		WebView web = page(view);
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://adserver.example/ad", null);
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://adserver.example/ad");
		return web;
	}
}
