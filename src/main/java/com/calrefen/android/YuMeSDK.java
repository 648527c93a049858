/*
 * Wraps one process-wide ad engine instance behind static calls. init builds and configures the
 * engine for pre-roll ads. showAd hands it the caller's layout and video view, and stopAd or
 * release tear it down. Engine events arrive through the nested app-interface class, which
 * forwards them to the current listener and, on completion or error, first restores the layout and
 * orientation saved by showAd. All state lives in static fields, so showAd does nothing until init
 * has succeeded, and only one ad display is tracked at a time.
 */
package com.calrefen.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.calrefen.android.sdk.YuMeAPIInterface;
import com.calrefen.android.sdk.YuMeAPIInterfaceImpl;
import com.calrefen.android.sdk.YuMeAdBlockType;
import com.calrefen.android.sdk.YuMeAdEvent;
import com.calrefen.android.sdk.YuMeAdParams;
import com.calrefen.android.sdk.YuMeAppInterface;

public final class YuMeSDK {
	
	/**
	 * Callbacks for one ad display, one per handled engine event; onCompleteAd and onError arrive
	 * after the saved layout has been put back.
	 */
	public interface AdListener {
		
		void onPrefetchAd();
		
		void onFailedToPrefetchAd();
		
		void onStartAd();
		
		void onCompleteAd();
		
		void onError();
		
	}
	
	// Internal helper methods
	
	private static boolean equals(String s1, String s2) {
		// Two nulls count as equal, so init can match saved parameters that were never set.
		return s1 == null ? s2 == null : s1.equals(s2);
	}
	
	private static void error(Exception e) {
		// Logs the full stack trace under TAG; callers decide whether to release or stop
		// afterwards.
		Log.e(TAG, Log.getStackTraceString(e));
	}
	
	// Constants
	
	private static final String TAG = "YuMeAndroidSDK";
	
	// Members
	
	private static final int API_LEVEL = Integer.parseInt(Build.VERSION.SDK);
	
	/**
	 * Non-null only between a successful init and release; showAd and stopAd do nothing while it
	 * is null.
	 */
	private static YuMeAPIInterface m_api = null;
	private static Context m_context = null;
	private static Activity m_activity = null;
	private static AdListener m_listener = null;
	
	/**
	 * These five fields are set together by saveLayout and cleared part by part by restoreLayout.
	 */
	private static int m_orientation = Integer.MIN_VALUE;
	private static FrameLayout m_layout = null;
	private static ViewGroup.LayoutParams m_lParams = null;
	private static VideoView m_video = null;
	private static ViewGroup.LayoutParams m_vParams = null;
	
	private static class YuMeAppInterfaceImpl implements YuMeAppInterface {
		
		@Override
		public Context getApplicationContext() {
			return m_context;
		}
		
		@Override
		public Context getActivityContext() {
			return m_activity;
		}
		
		@Override
		public int getStatusBarAndTitleBarHeight() {
			// Always zero, so the engine is given no offset for status or title bars.
			return 0;
		}
		
		@Override
		public void YuMeSDK_EventListener(YuMeAdBlockType adBlock, YuMeAdEvent adEvent, String param) {
			// Event types not listed here fall through and are ignored; the null checks matter
			// because stopAd clears the listener, so later events reach no one.
			switch (adEvent) {
				case YUME_ADEVENT_ADPRESENT:
					if (m_listener != null) {
						m_listener.onPrefetchAd();
					}
					break;
				case YUME_ADEVENT_ADABSENT:
					if (m_listener != null) {
						m_listener.onFailedToPrefetchAd();
					}
					break;
				case YUME_ADEVENT_ADPLAYING:
					if (m_listener != null) {
						m_listener.onStartAd();
					}
					break;
				case YUME_ADEVENT_ADCOMPLETED:
					// The layout is restored before the listener is told, so the listener already
					// sees its views with their original params.
					restoreLayout();
					if (m_listener != null) {
						m_listener.onCompleteAd();
					}
					break;
				case YUME_ADEVENT_ADERROR:
					restoreLayout();
					if (m_listener != null) {
						m_listener.onError();
					}
					break;
			}
		}
		
	}
	
	// Hide the constructor
	
	private YuMeSDK() {
	}
	
	// Initializer
	
	public static boolean init(Context context, String adServerUrl, String domainId, String qsParams) {
		boolean inited = false;
		
		if (API_LEVEL >= 8) { // 8 = Froyo (2.2)
			try {
				// A repeat call with the same domain id and query params keeps the running engine
				// and returns true; a change in either releases it and builds a new one. The
				// server URL is not compared, so changing only it keeps the old engine.
				if (m_api != null) {
					YuMeAdParams savedParams = m_api.YuMeSDK_GetAdParams();
					if (!equals(savedParams.domainId, domainId) || !equals(savedParams.qsParams, qsParams)) {
						release();
					} else {
						return true;
					}
				}
			} catch (Exception e) {
				// If reading the saved params throws, init returns false and the existing engine
				// is left in place.
				error(e);
				return inited;
			}
			
			m_api = new YuMeAPIInterfaceImpl();
			// The application context is kept rather than the passed one, so the engine does not
			// hold the caller's activity.
			m_context = context.getApplicationContext();
			
			try {
				YuMeAdParams adParams = new YuMeAdParams();
				adParams.adServerUrl = adServerUrl;
				adParams.domainId = domainId;
				adParams.qsParams = qsParams;
				// Auto prefetch, caching and network detection are switched on; the storage size
				// of 10.0 and both timeouts of 8 are passed to the engine as they are.
				adParams.bEnableAutoPrefetch = true;
				adParams.bEnableCaching = true;
				adParams.bSupportAutoNetworkDetect = true;
				adParams.storageSize = 10.0f;
				adParams.adTimeout = 8;
				adParams.videoTimeout = 8;
				
				m_api.YuMeSDK_Init(adParams, new YuMeAppInterfaceImpl());
				// Only the pre-roll block is initialised, which is the only block showAd displays.
				m_api.YuMeSDK_InitAd(YuMeAdBlockType.YUME_ADBLOCKTYPE_PREROLL);
				inited = true;
			} catch (Exception e) {
				error(e);
				// A failure during setup releases the half-built engine, so the next init starts
				// fresh.
				release();
			}
		}
		
		// Also false on API levels below 8, where nothing is attempted.
		return inited;
	}
	
	public static void release() {
		if (m_api != null) {
			try {
				m_api.YuMeSDK_DeInit();
			} catch (Exception e) {
				error(e);
			}
			
			// Only the engine and context are cleared; the activity, listener and saved layout
			// stay for stopAd to handle.
			m_api = null;
			m_context = null;
		}
	}
	
	// Play ads
	
	public static boolean showAd(Activity activity, FrameLayout layout, VideoView video, AdListener listener) {
		boolean started = false;
		
		// Without a prior init this returns false and leaves the activity and listener unchanged.
		if (m_api != null) {
			// The activity must be set before saveLayout, which reads its requested orientation.
			m_activity = activity;
			m_listener = listener;
			
			try {
				saveLayout(layout, video);
				// Pins both views to the layout's current pixel size: a 1280x720 layout and its
				// video both get fixed 1280x720 params. The originals were saved just above and
				// come back through restoreLayout.
				layout.setLayoutParams(new FrameLayout.LayoutParams(layout.getWidth(), layout.getHeight()));
				video.setLayoutParams(new FrameLayout.LayoutParams(layout.getWidth(), layout.getHeight()));
				
				m_api.YuMeSDK_SetParentView(layout, video, null);
				m_api.YuMeSDK_ShowAd(YuMeAdBlockType.YUME_ADBLOCKTYPE_PREROLL);
				started = true;
			} catch (Exception e) {
				error(e);
				// Runs before stopAd, which nulls m_activity once its own restoreLayout is done;
				// that one then finds nothing saved.
				restoreLayout();
				stopAd();
			}
		}
		
		return started;
	}
	
	/**
	 * Sends a back-key press to end playback, restores the layout, then drops the activity and
	 * listener so no further events reach them.
	 */
	public static void stopAd() {
		if (m_api != null) {
			try {
				// The back-key press is the only stop signal sent; if it throws, the error is
				// logged and the layout is still restored.
				m_api.YuMeSDK_BackKeyPressed();
			} catch (Exception e) {
				error(e);
			}
			
			restoreLayout();
			m_activity = null;
			m_listener = null;
		}
	}
	
	// Orientation and layout
	
	private static void saveLayout(FrameLayout layout, VideoView video) {
		// Relies on m_activity being non-null, which showAd ensures by setting it first.
		m_orientation = m_activity.getRequestedOrientation();
		
		m_layout = layout;
		m_lParams = layout.getLayoutParams();
		
		m_video = video;
		m_vParams = video.getLayoutParams();
	}
	
	/**
	 * Integer.MIN_VALUE and null mean nothing was saved (-1 is SCREEN_ORIENTATION_UNSPECIFIED, a
	 * value to restore). Each part is restored once and cleared, so a second call does nothing.
	 */
	private static void restoreLayout() {
		if (m_orientation != Integer.MIN_VALUE) {
			m_activity.setRequestedOrientation(m_orientation);
			m_orientation = Integer.MIN_VALUE;
		}
		
		if (m_layout != null) {
			m_layout.setLayoutParams(m_lParams);
			m_layout = null;
			m_lParams = null;
		}
		
		if (m_video != null) {
			m_video.setLayoutParams(m_vParams);
			m_video = null;
			m_vParams = null;
		}
	}
	
}
