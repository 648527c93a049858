package com.torroza.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Display an Ad
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class TorrozaAdLayout extends RelativeLayout {

	/**
	 * Full-size layout params for the expanded view and its container.
	 */
	private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;

	/**
	 * Shared counter that gives each ADView its m_ID; TorrozaActivity gets this id through the
	 * intent and looks the view up with getWebView.
	 */
	private static volatile int s_Sequence = 0;
	/**
	 * Expanded layouts waiting for a TorrozaActivity to claim them; getWebView removes each layout
	 * once it is claimed, and a collapse before that takes it back.
	 */
	private static ArrayList<RelativeLayout> s_List = new ArrayList<RelativeLayout>();

	private TorrozaAd _ad;
	private ADView _webView;
	private boolean m_Finished;
	private boolean m_FixedHeight;
	private boolean m_Closing;
	private boolean m_Expanding;

	/**
	 * Banner bounds before the first expand, used to restore size on collapse; -1 until the first
	 * expand records them.
	 */
	private short originalLeft = -1;
	private short originalTop = -1;
	private short originalRight = -1;
	private short originalBottom = -1;

	/**
	 * Non-null only while the WebView sits in the expanded layout; onKeyDown reads it without the
	 * lock.
	 */
	private volatile RelativeLayout m_Expanded = null;

	int m_ID;

	private final AdLayout m_Layout;

	public TorrozaAdLayout(TorrozaAd ad, Context ctx) {
		super(ctx);
		m_Layout = new URLAdLayout();
		init(ad, ctx);
	}

	private void init(TorrozaAd ad, Context ctx) {
		_ad = ad;
		_webView = new ADView(ctx);
		setLayoutParams(_webView, ad.getWidth(), ad.getHeight());

		_webView.setFocusableInTouchMode(false);
		_webView.setVerticalScrollBarEnabled(false);
		_webView.setHorizontalScrollBarEnabled(false);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		_webView.setWebViewClient(new WebViewClient() {
			public void onLoadResource(WebView view, final String url) {
				super.onLoadResource(view, url);
				// MM4RM URLs count only after the first page has finished, so resources loaded by
				// the initial page cannot expand or collapse the ad.
				if (m_Finished && _ad.isMM4RM())
					MM4RM(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// fix the height once a new page starts loading in a non-MM4RM ad
				if (m_Finished && !_ad.isMM4RM() && !m_FixedHeight) {
					m_FixedHeight = true;
					setLayoutParams(_webView, _ad.getWidth(), view.getHeight());
				}
				super.onPageStarted(view, url, favicon);
				// Cleared on each page start, so the next onPageFinished is treated as a fresh
				// load.
				m_Finished = false;
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Flushes WebView cookies to storage before the URL is handed to the browser.
				CookieSyncManager.getInstance().sync();

				// MM4RM ads count clicks in mm4rmClick instead; notifyClick fires only when
				// addEvent returns true.
				if (!_ad.isMM4RM() && _ad.addEvent())
					m_Layout.notifyClick();

				TorrozaContext.launchBrowser(url, _ad.getPosition());
				TorrozaLog.v(_ad.getPosition(), "Launch Browser: " + url);
				// Returning true stops the WebView from loading the URL itself.
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Only the first finish after a page start hands this layout to the switcher.
				if (!m_Finished) {
					TorrozaAdSwitcher switcher = _ad.getSwitcher();
					if (switcher != null) {
						switcher.addAdView(TorrozaAdLayout.this);
					}
				}
				m_Finished = true;
				if (_ad.isMM4RM()) {
					MM4RM(view, url);
				}
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				TorrozaLog.w(_ad.getPosition(), "WebView error: " + description + " errorCode=" + errorCode + " URL='" + failingUrl + "'");
			}

		});

		// Kept if the tag URL cannot be parsed.
		String baseURL = Constants.ADMAX_SDK_URL_BASE;
		try {
			URL url = new URL(_ad.m_Tag.adRequestUrl);
			String path = url.getPath();
			int i = path.lastIndexOf('/');
			path = path.substring(0, Math.max(i, 0));
			baseURL = new URL(url.getProtocol(), url.getHost(), url.getPort(), path).toString();
		} catch (MalformedURLException e) {

		}
		// Relative links in the ad HTML resolve against baseURL.
		_webView.loadDataWithBaseURL(baseURL, _ad.getHtml(), "text/html", "utf-8", null);

		setFocusable(true);
		setClickable(true);
		setBackgroundColor(Color.TRANSPARENT);
		addView(_webView);
	}

	/**
	 * WebView that carries its sequence id and, once expanded, the TorrozaActivity showing it.
	 */
	class ADView extends WebView {
    	TorrozaActivity m_TorrozaActivity;
    	int m_ID = s_Sequence++;
    	
    	public ADView(Context context) {
			super(context);
			clearCache(true);
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// BACK collapses an expanded ad; the event is still passed on to WebView.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (m_Expanded != null) {
					TorrozaLog.v(_ad.getPosition(), "BACK key closes MM4RM");
					mm4rmCollapse();
				}
			}
			return super.onKeyDown(keyCode, event);
		}
		
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			synchronized (TorrozaAdLayout.this) {
				// expandAd's own removeView detaches the view while m_Expanding is set, and that
				// must not start a restore.
				if (m_Expanding) return;
				if (m_Expanded == null) return;
				if (m_Closing == false) {
					m_Closing = true;
					TorrozaLog.v(_ad.getPosition(), "BACK Key");
				}
			}
			// Posted, so the view is moved back after this detach callback returns rather than
			// inside it.
			TorrozaAdLayout.this.post(new Runnable() {

				public void run() {
					restoreAdView();
				}
				
			});
		}        
    }
	
    /**
     * Display the MM4RM instance using ADView or the first item in a static list
     */
    static boolean displayMM4RM(ADView webView) {
    	// With no view given, falls back to the first waiting expanded layout, whose child 0 is
    	// its ADView.
    	if (webView == null && !s_List.isEmpty()) {
    		RelativeLayout layout = s_List.get(0);
    		if (layout != null && layout.getChildCount() > 0)
    			webView = (ADView) layout.getChildAt(0);
    	}
    	if (webView != null) {
    		// The ad must have been created with an Activity context, or this cast throws.
    		Activity activity = (Activity) webView.getContext();
			Intent intent = new Intent(activity, TorrozaActivity.class);
			intent.putExtra(TorrozaActivity.c_MM4RM_AdID, webView.m_ID);
			activity.startActivity(intent);
    	}
    	return webView != null;
    }
    
    /**
     * Core operations for MM4RM: expand, collapse, and click-thru, triggered by
     * the URLs loaded in the WebView.
     */
	private void MM4RM(WebView view, final String url) {
		// indexOf > 0 ignores a match at position 0; only one of the three actions runs per URL.
		if (url.indexOf("mm4rm=expand") > 0) {
			// Check and set under the lock so only one expand is queued at a time.
			synchronized (this) {
				if (m_Expanding) {
					TorrozaLog.d(_ad.getPosition(), "Expand: already expanding");
					return;
				}
				if (m_Expanded != null) {
					TorrozaLog.d(_ad.getPosition(), "Expand: already expanded -- ignore");
					return;
				}
				m_Expanding = true;
			}
			TorrozaLog.v(_ad.getPosition(), "Expand");
			// Bounds are captured only once, so a later expand keeps the original banner size.
			if (originalRight == -1) {
				originalLeft = (short) view.getLeft();
				originalTop = (short) view.getTop();
				originalRight = (short) view.getRight();
				originalBottom = (short)view.getBottom();
			}
			post(new Runnable() {

				public void run() {
					expandAd();
				}
			
			});
		}
		else if (url.indexOf("mm4rm=collapse") > 0) {
			mm4rmCollapse();
		}
		else if (url.indexOf("mm4rm=click") > 0) {
			mm4rmClick();
		}
	}

	/**
	 * Move the WebView into a full-size layout and display it in TorrozaActivity
	 */
	private synchronized void expandAd() {
		// A posted expand can arrive after another expand has finished or after the flag has been
		// cleared.
		if (m_Expanded != null || m_Expanding == false) {
			TorrozaLog.v(_ad.getPosition(), "Expand: already expanded");
			m_Expanding = false;
			return;
		}
		
		if (_ad.mm4rmExpanded()) {
			removeView(_webView);

			Activity activity = (Activity) getContext();
			m_Expanded = new RelativeLayout(activity);
			setLayoutParams(m_Expanded, FP, FP);
			m_Expanded.addView(_webView);
			setLayoutParams(_webView, FP, FP);
			// Registered so TorrozaActivity can find the layout by id.
			s_List.add(m_Expanded);
			
            // If lock() returns false, no activity starts here and the layout waits in s_List for
            // a later displayMM4RM(null).
            if (TorrozaActivity.lock()) {
            	displayMM4RM(_webView);
            }
		}
		m_Expanding = false;
	}

	private void mm4rmClick() {
		if (_ad.addEvent())
			m_Layout.notifyClick();

		final String clickUrl = _ad.getMM4RMClick();
		// Click URLs shorter than 10 characters are not requested.
		if (clickUrl != null && clickUrl.length() >= 10) {
			// send it in the background
			new Thread() {
				public void run() {
					HttpURLConnection conn = null;
					try {
						URL url = new URL(clickUrl);
						// This setting is static and applies to every HttpURLConnection in the
						// process.
						HttpURLConnection.setFollowRedirects(true);

						conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						conn.setRequestProperty("Connection", "close");
						conn.connect();
						conn.setConnectTimeout(30000); // set timeout to 30 seconds

						// Only the status is read; the response body is never consumed.
						int status = conn.getResponseCode();
						TorrozaLog.d("MM4RM Click Status = " + status);
					} catch (Exception e) {
						TorrozaLog.d("MM4RM Click URL error: " + e.getMessage());
					} finally {
						if (conn != null)
							conn.disconnect();
					}
				}
			}.start();
		}
	}

	/**
	 * Marks closing once and dismisses the activity, or restores a layout that no activity has
	 * claimed yet; restoreAdView clears m_Closing after the view returns to the banner.
	 */
	private void mm4rmCollapse() {
		synchronized (this) {
			if (m_Closing) {
				TorrozaLog.d(_ad.getPosition(), "Collapse: already closing");
				return;
			}
			if (m_Expanded == null) {
				TorrozaLog.d(_ad.getPosition(), "Collapse: already closed -- ignore");
				return;
			}
			m_Closing = true;
		}

		TorrozaLog.v(_ad.getPosition(), "Collapse");
		post(new Runnable() {

			public void run() {
				// A layout still waiting in s_List has no activity yet: it is taken back and restored
				// here.
				boolean waiting;
				synchronized (TorrozaAdLayout.class) {
					waiting = s_List.remove(m_Expanded);
				}
				if (waiting)
					restoreAdView();
				else
					_webView.m_TorrozaActivity.dismiss();
			}
			
		});
	}
	
	/**
	 * Find WebView instance, and save its Activity in the WebView 
	 * @param webViewId -- the WebView.m_ID
	 * @param activity -- the Activity
	 * @return the expanded layout holding the WebView, or null if not found
	 */
	static synchronized View getWebView(int webViewId, TorrozaActivity activity) {
		// Each layout can be claimed only once, because a match is removed from s_List; returns
		// null if the id is absent.
		RelativeLayout ret = null;
		for (RelativeLayout v : s_List) {
			ADView webView = (ADView)v.getChildAt(0);
			if (webViewId == webView.m_ID) {
				ret = v;
				webView.m_TorrozaActivity = activity;
				break;
			}
		}
		if (ret != null)
			s_List.remove(ret);
		return ret;
	}
	
	/**
	 * Put TorrozaAdLayout back into its collapsed state
	 */
	private void restoreAdView() {
		// Does nothing if not expanded, so a second posted restore has no effect.
		if (m_Expanded != null) {
			m_Expanded.removeView(_webView);
			m_Expanded = null;
			// Size is restored before the view is re-added, so it comes back at banner size.
			restoreSize(_webView);
			addView(_webView);
			forceLayout();
			_ad.mm4rmRestored();
			m_Closing = false;
		}
	}

	@SuppressWarnings("deprecation")
	private void restoreSize(View view) {
		// Applies the saved bounds now and again as params, e.g. left 0 and right 320 give width
		// 320.
		view.layout(originalLeft, originalTop, originalRight, originalBottom);
		setLayoutParams(view, originalRight - originalLeft, originalBottom - originalTop);
	}
	
	@SuppressWarnings("deprecation")
	private void setLayoutParams(View view, int width, int height) {
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(width, height);
		layout.setMargins(0, 0, 0, 0);
		view.setLayoutParams(layout);
	}
	
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		// init creates _webView before its first call here, so the WebView gets the same
		// background.
		_webView.setBackgroundColor(color);
	}

	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		_webView.setBackgroundResource(resid);
	}

	/**
	 * Apply the visibility to both the layout and its WebView
	 */
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		_webView.setVisibility(visibility);
	}
        
	AdLayout getLayout() {
		return m_Layout;
	}

	private class URLAdLayout extends AdLayout {

		public Ad getAd() {
			return _ad;
		}

		public View getView() {
			return TorrozaAdLayout.this;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void destroyWebView() {
			// The layout must not be used after this, since _webView is null.
			_webView.destroy();
			_webView = null;
		}

	}


}
