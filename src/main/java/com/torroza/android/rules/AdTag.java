package com.torroza.android.rules;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad source of a position's waterfall, as the rule gives it. No String field is null: a key
 * missing from the rule reads as "".
 */
public class AdTag {

	public String name;
	public String networkId;
	public String tagId;
	public boolean useSDK;
	public String siteId;
	public String adSpaceId;
	public String adRequestUrl;

	static AdTag fromJson ( JSONObject jSonTag ) throws JSONException {
		AdTag t = new AdTag ( ) ;
		t.name = jSonTag.optString("name", "");
		t.networkId = jSonTag.optString("networkId", "");
		t.tagId = jSonTag.optString("tagId", "");
		t.useSDK = jSonTag.optBoolean("useSDK", false);
		t.siteId = jSonTag.optString("siteId", "");
		t.adSpaceId = jSonTag.optString("adSpaceId", "");
		t.adRequestUrl = jSonTag.optString("adRequestUrl", "");
		return t;
	}
}
