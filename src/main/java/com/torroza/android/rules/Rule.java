package com.torroza.android.rules;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rule downloaded from the ad server: the DCN it was made for, how long it stays valid, and
 * the ad positions with their waterfalls of tags.
 * JSON: {"dcn":"...","ttl":ms,"positions":[{"name":"header","adTags":[{...}]}]}
 */
public class Rule {

	private static final int DEFAULT_TTL = 60 * 60 * 1000;	// 1 hour

	/**
	 * The rule in force, or null until one is known. Threads that need it wait on Rule.class.
	 */
	public static volatile Rule rule;

	private String m_DCN;
	private int m_TTL;
	private AdMaxPosition[] m_Positions;

	/**
	 * Throws JSONException for text that is not JSON or lacks "dcn" or "positions".
	 */
	static Rule fromJson ( String json ) throws JSONException {
		JSONObject o = new JSONObject ( json ) ;
		Rule r = new Rule ( ) ;
		r.m_DCN = o.getString("dcn");
		r.m_TTL = o.optInt("ttl", DEFAULT_TTL);
		JSONArray jSonPositions = o.getJSONArray("positions");
		r.m_Positions = new AdMaxPosition[jSonPositions.length()];
		for ( int i=0; i<r.m_Positions.length; i++ )
			r.m_Positions[i] = AdMaxPosition.fromJson(jSonPositions.getJSONObject(i));
		return r;
	}

	/**
	 * Puts the rule in force and wakes the threads waiting for one.
	 */
	static void set ( Rule r ) {
		synchronized ( Rule.class ) {
			rule = r;
			Rule.class.notifyAll();
		}
	}

	String getDCN() {
		return m_DCN;
	}

	/**
	 * Milliseconds until the rule is downloaded again.
	 */
	int timeToLive() {
		return m_TTL;
	}

	/**
	 * The position of that name, or null if the rule has none.
	 */
	public AdMaxPosition getPosition ( String name ) {
		for ( AdMaxPosition p : m_Positions ) {
			if ( p.name.equals(name) )
				return p;
		}
		return null;
	}
}
