/*
 * Wraps an AdInsideView in the AdvertView contract: a refresh asks the SDK view for an ad in the
 * given zone, full-screen or not as chosen at construction. The SDK's success and failure
 * callbacks are forwarded to the base class notifications, and the view never reports itself as an
 * overlay.
 */
package com.solvarex.appyglam.advert;

import android.app.Activity;
import android.view.View;

import com.adinside.android.sdk.AdInsideView;

public class AdInsideAdvertView extends AdvertView implements AdInsideView.AdListener {
	
	public static final String ZONE_ID="YOUR_ADINSIDE_ZONE_ID";
	
	private boolean m_fullScreen;
	private AdInsideView m_adview;
	
	public AdInsideAdvertView(Activity activity, boolean fullScreen) {
		super(ADINSIDE, "AdInside");
		m_adview = new AdInsideView(activity);
		m_adview.setListener(this);
		m_fullScreen=fullScreen;
	}
	
	@Override
	public boolean isFullScreen()
	{
		return m_fullScreen;
	}
	
	@Override
	public boolean isOverlay()
	{
		return false;
	}
	
	@Override
	protected View getView()
	{
		return m_adview;
	}
	
	@Override
	protected void refreshImpl(String zoneId, String extra) {
		// The extra argument is not used here.
		m_adview.refreshAd(zoneId, m_fullScreen);
	}
	
	///////////////////// AdInside AdListener overrides //////////////////////
	
	@Override
	public void onSuccess()
	{
		notifySuccess();
	}
	
	@Override
	public void onFailure(Throwable error)
	{
		notifyFailure();
	}
}
