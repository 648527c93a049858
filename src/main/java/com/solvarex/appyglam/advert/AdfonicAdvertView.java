package com.solvarex.appyglam.advert;

import android.app.Activity;
import android.view.View;

import com.adfonic.android.AdfonicAdView;

/**
 * Wraps an AdfonicAdView. The extra refresh argument carries the client IP.
 */
public class AdfonicAdvertView extends AdvertView implements AdfonicAdView.AdListener {
	
	public static final String ADSLOT_ID="YOUR_ADFONIC_ADSLOT_ID";
	
	private AdfonicAdView m_adview;
		
	public AdfonicAdvertView(Activity activity) {
		super(ADFONIC, "Adfonic");
		m_adview = new AdfonicAdView(activity);
		// Colours are copied here from the base class defaults, and again at each refresh so that
		// setter calls reach this view from the next refresh on.
		m_adview.setBackgroundColor(m_backgroundColor);
		m_adview.setTextColor(m_primaryColor);
		m_adview.setListener(this);
	}

	@Override
	protected View getView()
	{
		return m_adview;
	}
	
	@Override
	protected void refreshImpl(String adslotId, String ip) {
		m_adview.setBackgroundColor(m_backgroundColor);
		m_adview.setTextColor(m_primaryColor);
		m_adview.setIp(ip);
		m_adview.refreshAd(adslotId);
	}
	
	///////////////////// Adfonic AdListener overrides //////////////////////
	
	@Override
	public void onSuccess()
	{
		notifySuccess();
	}
	
	@Override
	public void onFailure(Throwable exception)
	{
		notifyFailure();
	}
}
