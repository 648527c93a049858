/*
 * Adapts a MadvertiseView to the AdvertView base: the constructor makes this object the view's
 * listener, refreshImpl asks the view for a new ad, and the view's callbacks are passed on as
 * notifySuccess or notifyFailure.
 */
package com.solvarex.appyglam.advert;

import android.app.Activity;
import android.view.View;

import com.madvertise.android.MadvertiseView;

/**
 * Wraps a MadvertiseView and turns its success and failure callbacks into the base class
 * notifications.
 */
public class MadvertiseAdvertView extends AdvertView implements MadvertiseView.AdListener {
	
	private boolean m_fullScreen;
	private MadvertiseView m_adview;
	
	public MadvertiseAdvertView(Activity activity, boolean fullScreen) {
		super(MADVERTISE, "madvertise");
		m_adview = new MadvertiseView(activity);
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
		// Every refresh uses the full-screen flag fixed in the constructor; the extra argument
		// plays no part.
		m_adview.refreshAd(unitId, m_fullScreen);
	}
	
	///////////////////// madvertise AdListener overrides //////////////////////
	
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
