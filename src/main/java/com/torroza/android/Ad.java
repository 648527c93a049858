/*
 * Base class for one ad that logs its requests and display events into an AdService and queues
 * that service with AdReport for sending. addRequest stores the tag and records an AdRequest;
 * addEvent reads that tag, so addRequest must run first. readyToReport queues the service and
 * marks it ready, and the constructor marks it ready at once when the context already holds an
 * interstitial layout. Most display and styling hooks are empty defaults that subclasses override.
 */
package com.torroza.android;

import android.app.Activity;
import android.content.Intent;

import com.torroza.android.reports.AdEvent;
import com.torroza.android.reports.AdReport;
import com.torroza.android.reports.AdRequest;
import com.torroza.android.reports.AdService;
import com.torroza.android.rules.AdTag;

public abstract class Ad
{
	protected String						m_MM4RMSource;
	protected volatile boolean				m_AdViewed = false;
	AdTag									m_Tag;
	protected TorrozaContext					m_TorrozaContext;
	/**
	 * Set once at construction, so every AdRequest from this ad carries the same time.
	 */
	private final long						m_Timestamp = System.currentTimeMillis();
	private final AdService					m_Service;
	
	protected Ad(TorrozaContext parent, AdService service)
	{
		m_TorrozaContext = parent;
		m_Service = service;
		// Interstitial ads are marked ready at creation; the service is not null-checked here,
		// unlike the other methods.
		if (parent.interstitialLayout() != null)
			m_Service.readyToReport();
	}
	
	/**
	 * Queues the service with AdReport before marking it ready; a null service skips both.
	 */
	protected void readyToReport()
	{
		if (m_Service != null)
		{
			reportRequest();

			m_Service.readyToReport();
		}
	}
	
	public final String getRequestURL(AdTag tag)
	{
		return(tag.adRequestUrl);
	}
	
	public abstract AdLayout getLayout(Activity activityContext);

	/**
	 * Default result 0; subclasses return their own status codes.
	 */
	public int prepare(String responseString)
	{
		return(0);
	}

	public void reportRequest()
	{
		AdReport.add(m_Service);
	}

	public AdRequest addRequest(int code, AdTag tag)
	{
		AdRequest request = null;
		
		if (m_Service != null)
		{
			m_Tag = tag;
			request = new AdRequest(code, m_Timestamp, m_Tag.tagId, m_MM4RMSource);
			m_Service.addRequest(request);
		}
		
		return(request);
	}
	
	/**
	 * m_Tag comes from addRequest, so calling this before any request leaves m_Tag null.
	 */
	protected boolean addEvent()
	{
		boolean success = false;
		
		if (m_Service != null)
		{
			reportRequest();
			success = m_Service.addEvent(new AdEvent(m_Tag.tagId));
		}

		return(success);
	}
	
	protected boolean mm4rmExpanded()
	{
		return(m_TorrozaContext.mm4rmExpanded(this));
	}
	
	protected void mm4rmRestored()
	{
		m_TorrozaContext.mm4rmRestored(this);
	}
	
	protected void SDKAdVisible(boolean visible)
	{
		m_TorrozaContext.SDKAdVisible(visible);
	}

	public String getPosition()
	{
		return(m_TorrozaContext.getPosition());
	}

	void setAttributes(Integer background, Integer textColor, String align)
	{
	}

	void setSize(int Width, int Height)
	{
	}
	
	void setAdView(TorrozaAdView adView)
	{
		if (m_Service != null)
		{
			m_Service.setAdView(adView);
		}
	}

	void setSwitcher(TorrozaAdSwitcher switcher)
	{
	}

	TorrozaAdSwitcher getSwitcher()
	{
		return(null);
	}

	public void init(TorrozaActivity activity)
	{
	}

	public boolean display()
	{
		return(false);
	}

	public boolean activityFinished(Intent data)
	{
		return(false);
	}
	
	public static boolean readyToReport(TorrozaAdView adView)
	{
		return(adView.readyToReport());
	}
	
}
