/*
 * Adapts a MoPubView to the AdvertView base: the constructor creates the view and listens to it,
 * refreshImpl requests an ad by unit id, and the success and failure callbacks are forwarded as
 * notifySuccess and notifyFailure.
 */
package com.solvarex.appyglam.advert;

import android.app.Activity;
import android.view.View;

import com.mopub.android.MoPubView;

/**
 * Wraps a MoPubView and turns its success and failure callbacks into the base class
 * notifications.
 */
public class MoPubAdvertView extends AdvertView implements MoPubView.AdListener {
	
	private boolean m_fullScreen;
	private MoPubView m_adview;
	
	public MoPubAdvertView(Activity activity, boolean fullScreen) {
		super(MOPUB, "MoPub");
		m_adview = new MoPubView(activity);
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
	
	///////////////////// MoPub AdListener overrides //////////////////////
	
	@Override
	public void onSuccess()
	{
		notifySuccess();
	}
	
	@Override
	public void onFailure(Throwable error)
	{
		// The Throwable is not passed on; the base class hears only that the request failed.
		notifyFailure();
	}
}
