/*
 * Wraps a real-time-bidding ad reply: prepare pulls the ad URL, price unit and buyer out of the
 * JSON and passes only the URL to the base ad. Each request it adds is tagged with this ad, so
 * reports can reach the price unit and buyer.
 */
package com.torroza.android.rtb;

import com.torroza.android.TorrozaAd;
import com.torroza.android.TorrozaContext;
import com.torroza.android.reports.AdRequest;
import com.torroza.android.reports.AdService;
import com.torroza.android.rules.AdTag;

import org.json.JSONObject;

public class RTBAd extends TorrozaAd {

	String m_Bidder;	
	String m_PriceUnit;

	public RTBAd ( TorrozaContext parent, AdService service ) {
		super ( parent, service ) ;
	}

	@Override
	public int prepare ( String json ) {
		String urlStr = null;
		try {
			JSONObject o = new JSONObject(json);
			urlStr = o.getString("ad");	
			m_PriceUnit = o.getString("ad_pru");
			m_Bidder = o.getString("ad_buyer");
		}
		catch ( Exception e ) {
		}
		return super.prepare( urlStr ) ;
	}

	@Override
	public AdRequest addRequest ( int code, AdTag tag ) {		
		AdRequest req =  super.addRequest( code, tag ) ;
		req.setRTB( this ) ;
		return req ;
	}

	public String getPriceUnit() {
		return m_PriceUnit;
	}

	public String getBuyer() {
		return m_Bidder;
	}
}
