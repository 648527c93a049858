/*
 * Adapts the InMobi SDK to AdvertView. In banner mode the constructor builds one IMAdView centred
 * in a FrameLayout, and each refresh sets the app id on it and loads a new ad. In full-screen mode
 * no view exists, and each refresh creates an interstitial that is shown once its loaded state is
 * READY. When the SDK cannot load on the platform, a VerifyError leaves the view null and
 * refreshes report failure. SDK callbacks are logged and forwarded as success or failure.
 */
package com.solvarex.appyglam.advert;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.inmobi.androidsdk.IMSDKUtil;

public class InMobiAdvertView extends AdvertView implements IMAdListener, IMAdInterstitialListener {

	public static final String APP_ID = "YOUR_INMOBI_APP_ID";

	/**
	 * The log tag carries the SDK version reported by IMSDKUtil.
	 */
	private static final String LOG = "InMobiAndroidSDK_"+IMSDKUtil.getSDKVersion();
	
	private Activity m_activity;
	private boolean m_fullScreen;
	private IMAdView m_adview;
	private FrameLayout m_layout;

	public InMobiAdvertView(Activity activity, boolean fullScreen) {
		super(INMOBI, "InMobi");
		m_activity=activity;
		m_fullScreen=fullScreen;
		if (!fullScreen) {
		    try {
		    	m_adview = new IMAdView(activity, 15, "dummy");
	        	m_adview.setAnimationType(IMAdView.AnimationType.ANIMATION_OFF);
	        	m_adview.setRefreshInterval(-1);
			    m_adview.setIMAdListener(this);
			    DisplayMetrics metrics=activity.getResources().getDisplayMetrics();
			    float density=metrics.density;
		        m_layout=new FrameLayout(activity);
		        // A fixed 320 by 50 density-independent size rounded to pixels; at density 1.5
		        // that is 480 by 75.
		        m_layout.addView(m_adview, new FrameLayout.LayoutParams((int)(320*density+0.5f), (int)(50*density+0.5f), Gravity.CENTER));
		    }
		    catch (VerifyError unsupported) {
		    	// SDK not supported on this platform: no banner view
		    }
		}
	}
	
	@Override
	public boolean isFullScreen()
	{
		return m_fullScreen;
	}
	
	@Override
	public boolean isOverlay()
	{
		return m_fullScreen;
	}
	
	@Override
	protected View getView()
	{
		// Null in full-screen mode and after a VerifyError, so the base attach, size and
		// visibility methods fall back to their no-view results.
		return m_layout;
	}
	
	@Override
	protected void refreshImpl(String appId, String extra) {
		if (m_fullScreen) {
			try {
				IMAdInterstitial interstitial=new IMAdInterstitial(m_activity, appId);
				interstitial.setImAdInterstitialListener(this);	
				interstitial.loadNewAd(new IMAdRequest());
			} 
		    catch (VerifyError unsupported) {
		    	Log.w(LOG, "Android 1.6 required");
		    	notifyFailure();
		    }
		}
		else if (m_adview!=null) {
			m_adview.setAppId(appId);
			m_adview.loadNewAd();
		}
		else {
			// Banner mode without a view cannot make a request, so failure is reported at once.
			Log.w(LOG, "Android 1.6 required");
			notifyFailure();
		}
	}	
	
	///////////////////// InMobi AdListener overrides //////////////////////
	
	@Override
	public void onAdRequestCompleted(IMAdView adView) {
		Log.d(LOG, "Ad request completed");
		notifySuccess();
	}

	@Override
	public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {
		Log.d(LOG, "Ad request failed");
		notifyFailure();
	}

	@Override
	public void onShowAdScreen(IMAdView adView) {
	}

	@Override
	public void onDismissAdScreen(IMAdView adView) {
	}

	@Override
	public void onAdRequestLoaded(IMAdInterstitial adInterstitial) {
		// Only a READY interstitial is shown and counted as success; any other state is reported
		// as failure.
		if (adInterstitial.getState()==IMAdInterstitial.State.READY) {
			Log.d(LOG, "Ad request ready");
			adInterstitial.show();
			notifySuccess();
		}
		else {
			Log.d(LOG, "Ad request not ready");
			notifyFailure();
		}
	}

	@Override
	public void onAdRequestFailed(IMAdInterstitial adInterstitial, IMAdRequest.ErrorCode errorCode) {
		Log.d(LOG, "Ad request failed");
		notifyFailure();
	}
	
	@Override
	public void onShowAdScreen(IMAdInterstitial adInterstitial) {
	}

	@Override
	public void onDismissAdScreen(IMAdInterstitial adInterstitial) {
	}
	
	@Override
	public void detach()
	{
		// Before the base detach, removes each direct child of the banner that implements
		// OnGlobalLayoutListener from its own view tree observer, then clears the ad listener.
		if (m_adview!=null) {
			int childCount=m_adview.getChildCount();
			for (int i = 0; i < childCount; i++) {
			    View child = m_adview.getChildAt(i);
			    if (child instanceof ViewTreeObserver.OnGlobalLayoutListener) {
			    	child.getViewTreeObserver().removeGlobalOnLayoutListener((ViewTreeObserver.OnGlobalLayoutListener)child);
			    }
			}
			if (m_adview instanceof IMAdView) m_adview.setIMAdListener(null);
		}
		super.detach();
	}
}
