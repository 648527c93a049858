/*
 * Adapts the Google Ads SDK to AdvertView. A full-screen instance loads a new interstitial on each
 * refresh and shows it as soon as it arrives. A banner instance creates a new AdView per refresh
 * and swaps it into its own FrameLayout only once it loads, destroying the banners it replaces.
 * Banner size is chosen once from the screen size class, and full-screen instances also report
 * themselves as overlays.
 */
package com.solvarex.appyglam.advert;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

public class GoogleAdsAdvertView extends AdvertView implements AdListener {
	
	public static final String AD_UNIT_ID="YOUR_AD_UNIT_ID";
	
	private Activity m_activity;
	private boolean m_fullScreen;
	private FrameLayout m_layout;
	private AdSize m_size;
	
	public GoogleAdsAdvertView(Activity activity, boolean fullScreen) {
		super(ADMOB, "Google Ads");
		m_activity=activity;
		m_layout=new FrameLayout(activity);
		int layout=screenLayout(activity.getResources().getConfiguration())&Configuration.SCREENLAYOUT_SIZE_MASK;
		m_fullScreen=fullScreen;
		// Example: a large screen keeps the standard banner, while an xlarge one gets the
		// leaderboard size.
		m_size=(layout<=Configuration.SCREENLAYOUT_SIZE_LARGE) ? AdSize.BANNER : AdSize.IAB_LEADERBOARD;
    }
	
	private static int screenLayout(Configuration config)
	{
		// Read by reflection, so a platform without the field falls back to the normal size, which
		// selects the standard banner.
		try { return Configuration.class.getField("screenLayout").getInt(config); }
		catch (Exception error) { return Configuration.SCREENLAYOUT_SIZE_NORMAL; }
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
		return m_layout;
	}
	
	@Override
	protected void refreshImpl(String adUnitId, String extra) {
        if (m_fullScreen) {
			InterstitialAd interstitial = new InterstitialAd(m_activity, adUnitId);
			interstitial.setAdListener(this);        
			interstitial.loadAd(new AdRequest());
		}
        else {
        	AdView adview=new AdView(m_activity, m_size, adUnitId);
        	adview.setAdListener(this);
			adview.loadAd(new AdRequest());
		}
	}

	/**
	 * Every child is cast to AdView, since only received banners are added to the layout.
	 */
	private void removeAllViews() {
		while (m_layout.getChildCount() > 0) {
			View view=m_layout.getChildAt(0);
			m_layout.removeView(view);
			((AdView)view).destroy();
		}
	}
	
	///////////////////// GoogleAds AdListener overrides //////////////////////
	
	@Override
	public void onReceiveAd(Ad ad) {
		if (ad instanceof InterstitialAd) ((InterstitialAd)ad).show();
		if (ad instanceof AdView) {
        	removeAllViews();
        	// The new banner fills the width and takes its own height.
        	m_layout.addView((AdView)ad, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
		notifySuccess();
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		// A failed banner request clears the displayed banner; both are destroyed.
		if (ad instanceof AdView) {
			removeAllViews();
			((AdView)ad).destroy();
		}
		notifyFailure();
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}
	
	@Override
	public void detach()
	{
		// Banners are destroyed before the layout leaves its parent.
		removeAllViews();
		super.detach();
	}
}
