package com.torroza.android.reports;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The clicks on the ad of one tag.
 */
public class AdEvent {

	final String m_TagId;
	int m_Clicks = 1;

	public AdEvent ( String tagId ) {
		m_TagId = tagId;
	}

	JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("tagId", m_TagId);
		o.put("clicks", m_Clicks);
		return o;
	}
}
