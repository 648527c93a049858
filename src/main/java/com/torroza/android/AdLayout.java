/*
 * Abstract wrapper around an ad's View; subclasses call notifyClick to forward a click to the
 * listener given to setOnClickListener, with the parent TorrozaAdView as the source.
 */
package com.torroza.android;

import android.view.View;

public abstract class AdLayout
{
	private TorrozaAdView				m_Parent;
	private View.OnClickListener m_ClickListener;

	public abstract View getView();

	public AdLayout()
	{
	}

	/**
	 * Does nothing until a listener has been set.
	 */
	protected void notifyClick()
	{
		if (m_ClickListener != null)
			m_ClickListener.onClick(m_Parent);
	}

	public void setOnClickListener(View.OnClickListener clickListener, TorrozaAdView parent)
	{
		m_ClickListener = clickListener;
		m_Parent = parent;
	}

	public Ad getAd()
	{
		return null;
	}

	public boolean isHouseVideo()
	{
		return(false);
	}

	public void destroyWebView()
	{
	}

}
