/*
 * Holds the outcome of one ad request: its code, time and tag, plus the price unit and buyer when
 * an RTB ad answered. toJson turns it into the object a report's requests array carries.
 */
package com.torroza.android.reports;

import com.torroza.android.rtb.RTBAd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of one ad request to one tag: 1 ok, -1 no ad or error, -2 timeout, -3 player or
 * VAST error.
 */
public class AdRequest {

	private final int m_Code;
	private final long m_Timestamp;
	private final String m_TagId;
	private final String m_MM4RMSource;
	private String m_PriceUnit;
	private String m_Buyer;

	public AdRequest ( int code, long timestamp, String tagId, String mm4rmSource ) {
		m_Code = code;
		m_Timestamp = timestamp;
		m_TagId = tagId;
		m_MM4RMSource = mm4rmSource;
	}

	/**
	 * Without this call pru and buyer stay null, and toJson then leaves both keys out.
	 */
	public void setRTB ( RTBAd ad ) {
		m_PriceUnit = ad.getPriceUnit();
		m_Buyer = ad.getBuyer();
	}

	int getCode() {
		return m_Code;
	}

	String getTagId() {
		return m_TagId;
	}

	JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("code", m_Code);
		o.put("ts", m_Timestamp);
		o.put("tagId", m_TagId);
		// putOpt skips null values, so mm4rm, pru and buyer appear only when set.
		o.putOpt("mm4rm", m_MM4RMSource);
		o.putOpt("pru", m_PriceUnit);
		o.putOpt("buyer", m_Buyer);
		return o;
	}
}
