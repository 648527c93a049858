package com.torroza.android.reports;

import com.torroza.android.Ad;
import com.torroza.android.TorrozaAdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The record of one fetch cycle of a position: the request made to each tag of its waterfall and
 * the clicks on the ad it found.
 */
public class AdService {

	private final String m_Position;
	private final ArrayList<AdRequest> m_Requests = new ArrayList<AdRequest>();
	private final ArrayList<AdEvent> m_Events = new ArrayList<AdEvent>();
	private final ArrayList<String> m_Filled = new ArrayList<String>();
	private boolean m_Ready;
	private boolean m_Completed;
	private TorrozaAdView m_AdView;

	AdService ( String position ) {
		m_Position = position;
	}

	/**
	 * An interstitial's record is ready at once; a banner's once its ad is on show.
	 */
	public synchronized void readyToReport() {
		m_Ready = true;
	}

	public synchronized void addRequest ( AdRequest request ) {
		m_Requests.add(request);
		if ( request.getCode() > 0 )
			m_Filled.add(request.getTagId());
	}

	/**
	 * Counts a click. Returns false, and counts nothing, for a tag that gave this cycle no ad.
	 */
	public synchronized boolean addEvent ( AdEvent event ) {
		if ( ! m_Filled.contains(event.m_TagId) )
			return false;
		for ( AdEvent e : m_Events ) {
			if ( e.m_TagId.equals(event.m_TagId) ) {
				e.m_Clicks++;
				return true;
			}
		}
		m_Events.add(event);
		return true;
	}

	public synchronized void setAdView ( TorrozaAdView adView ) {
		m_AdView = adView;
	}

	/**
	 * The waterfall is over: every request it made is recorded.
	 */
	public synchronized void requestCompleted() {
		m_Completed = true;
	}

	/**
	 * A cycle that found no ad can be sent once complete; one that found an ad waits until it is
	 * ready, and a banner's also until its view is.
	 */
	synchronized boolean sendable() {
		if ( ! m_Completed )
			return false;
		if ( m_Filled.isEmpty() )
			return true;
		return m_Ready && ( m_AdView == null || Ad.readyToReport(m_AdView) );
	}

	/**
	 * Takes what is recorded, or returns null if nothing new is.
	 */
	synchronized JSONObject drain() throws JSONException {
		if ( m_Requests.isEmpty() && m_Events.isEmpty() )
			return null;
		JSONArray requests = new JSONArray();
		for ( AdRequest r : m_Requests )
			requests.put(r.toJson());
		JSONArray events = new JSONArray();
		for ( AdEvent e : m_Events )
			events.put(e.toJson());
		m_Requests.clear();
		m_Events.clear();
		JSONObject o = new JSONObject();
		o.put("position", m_Position);
		o.put("requests", requests);
		o.put("events", events);
		return o;
	}
}
