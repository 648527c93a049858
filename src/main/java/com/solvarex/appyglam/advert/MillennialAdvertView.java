/*
 * Adapts an MMAdView to the AdvertView base: the view created in the constructor reports to this
 * object, refreshImpl requests an ad for the given unit id, and each success or failure callback
 * becomes the base-class notification.
 */
package com.solvarex.appyglam.advert;

import android.app.Activity;
import android.view.View;

import com.millennialmedia.android.MMAdView;

/**
 * Wraps a MMAdView and turns its success and failure callbacks into the base class
 * notifications.
 */
public class MillennialAdvertView extends AdvertView implements MMAdView.AdListener {
	
	private boolean m_fullScreen;
	private MMAdView m_adview;
	
	public MillennialAdvertView(Activity activity, boolean fullScreen) {
		super(MILLENNIAL, "Millennial Media");
		m_adview = new MMAdView(activity);
		// Registered in the constructor, so the listener is in place before any refreshImpl call
		// starts a request.
		m_adview.setListener(this);
		m_fullScreen=fullScreen;
	}
	
	@Override
	public boolean isFullScreen()
	{
		return m_fullScreen;
	}
	
	@Override
	protected View getView()
	{
		return m_adview;
	}
	
	@Override
	protected void refreshImpl(String unitId, String extra) {
		m_adview.refreshAd(unitId, m_fullScreen);
	}
	
	///////////////////// Millennial Media AdListener overrides //////////////////////
	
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
