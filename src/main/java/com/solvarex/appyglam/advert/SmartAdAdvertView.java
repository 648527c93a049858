/*
 * Adapts a SmartAdView to the AdvertView base: this object listens to the view it creates,
 * refreshImpl asks that view for an ad by unit id, and the view's outcome is forwarded through
 * notifySuccess or notifyFailure.
 */
package com.solvarex.appyglam.advert;

import android.app.Activity;
import android.view.View;

import com.smartadserver.android.SmartAdView;

/**
 * Wraps a SmartAdView and turns its success and failure callbacks into the base class
 * notifications.
 */
public class SmartAdAdvertView extends AdvertView implements SmartAdView.AdListener {
	
	private boolean m_fullScreen;
	private SmartAdView m_adview;
	
	public SmartAdAdvertView(Activity activity, boolean fullScreen) {
		super(SMARTAD, "Smart AdServer");
		m_adview = new SmartAdView(activity);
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
		// The format comes from the constructor's flag on every refresh; the extra argument is not
		// read.
		m_adview.refreshAd(unitId, m_fullScreen);
	}
	
	///////////////////// Smart AdServer AdListener overrides //////////////////////
	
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
