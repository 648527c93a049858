/*
 * Holds one named ad position, built from JSON, with an ordered list of ad tags to try. fetchAd
 * first waits out an offline device and drops interstitial requests when memory is low. It then
 * walks the tags in order, fetching through a network SDK or by URL, and returns the first ad
 * obtained. The network and memory checks use static state shared by every position. A fetch that
 * yields no ad is queued to the ad report.
 */
package com.torroza.android.rules;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torroza.android.Ad;
import com.torroza.android.TorrozaAdFetcher;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaContext;
import com.torroza.android.TorrozaLog;
import com.torroza.android.reports.AdReport;
import com.torroza.android.reports.AdService;
import com.torroza.android.sdks.AdMobAd;
import com.torroza.android.sdks.IVdopiaAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdMaxPosition contains a set of rules for fetching Ad for
 * a specific position in the Ad hierarchy
 */
public class AdMaxPosition {

	String name;
	AdTag[] adTags;
	
	
	/**
	 * Reads 'name' and the 'adTags' array and keeps the tag order, since fetchAd tries the tags
	 * first to last. A missing key throws JSONException, and an empty array gives a position that
	 * never returns an ad.
	 */
	static AdMaxPosition fromJson ( JSONObject jSonPosition ) throws JSONException {
		AdMaxPosition p = new AdMaxPosition ( ) ;
		p.name = jSonPosition.getString("name");
		JSONArray jSonTags = jSonPosition.getJSONArray("adTags");
		int numTags = jSonTags.length();
		p.adTags = new AdTag[numTags];
		for ( int i=0; i<numTags; i++ ) {
			JSONObject jSonAdTag = jSonTags.getJSONObject(i);
			p.adTags[i] = AdTag.fromJson(jSonAdTag);
		}
		return p;
	}
	
	
	/**
	 * Static, so once a SecurityException is seen (for example, no network-state permission), no
	 * position calls the connectivity service again for the life of the process.
	 */
	private static boolean s_CanCheck = true;
	
	// Reports online when the network state can't be checked
	private boolean isOffline ( Activity activity ) {	
		if ( s_CanCheck ) {
			try {
				ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				s_CanCheck = true;
				if ( info != null && info.isAvailable() && info.isConnected() )
					return false;
				return true ;
			}
			catch ( SecurityException se) {
				s_CanCheck = false;
			}
			return false ;
		}
		else
			return false ;
	}
	
	private static ActivityManager s_ActivityManager = null ;
	private static ActivityManager.MemoryInfo s_MemInfo = null ;
	
	/**
	 * Synchronized because the cached manager and the single MemoryInfo are refilled on each call.
	 * Memory counts as low when the system flag is set or free memory is under the threshold plus
	 * the video heuristic in MiB; a 64 MiB threshold with heuristic 16 flags anything under 80
	 * MiB.
	 */
	public static synchronized boolean isLowMemory ( Activity activity ) {
		if ( null == s_ActivityManager ) {
			s_ActivityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			s_MemInfo = new ActivityManager.MemoryInfo () ;
		}
		s_ActivityManager.getMemoryInfo(s_MemInfo);
		TorrozaLog.v ( "s_MemInfo.lowMemory " + s_MemInfo.lowMemory );
		TorrozaLog.v ( "s_MemInfo.availMem  " + s_MemInfo.availMem  );
		TorrozaLog.v ( "s_MemInfo.threshold " + s_MemInfo.threshold );
		
		return s_MemInfo.lowMemory || (s_MemInfo.availMem < (s_MemInfo.threshold+1048576*TorrozaAdManager.getVideoHeuristic()) );		
	}
	
	public Ad fetchAd ( TorrozaContext torrozaContext, Activity activity ) {
		// Monitor network connection ...
		boolean isInterstitial = torrozaContext.interstitialLayout() != null;
		if ( isOffline( activity ) ) {
			TorrozaLog.i (name, "Fetch Ad: device offline" );
	    	synchronized ( this ) {
	    		// Re-checks every 10 seconds. An interstitial request gives up after the first
	    		// wait, a banner request blocks until the network returns, and an interrupt ends
	    		// the wait and goes on to fetch anyway.
	    		while ( true ) {
	    			try {
	    				wait (10000);
	    				// Fetch Interstitial: give up while offline
	    				if ( isInterstitial )
	    					return null;
	    				// Valid network connection?
	    		    	if ( ! isOffline ( activity ) )
	    		    		break;
	    			} catch ( InterruptedException e ) {
	    				break;
	    			}
		    	}
		    }
	    	TorrozaLog.i (name, "Fetch Ad: device online" );
		}
		/*
		 * Check if low memory
		 */
		if ( isInterstitial && isLowMemory(activity) ) {
			TorrozaLog.w ( name, "Low memory: discard interstitial request" );
			return null;
		}
		
		Ad ad = null;
		long startTime = 0;
		AdService service = AdReport.getService(name);
		for ( int i=0; i<adTags.length; i++ ) {
			// Reset for each tag, so the time logged on success covers only the tag that produced
			// the ad.
			startTime = System.currentTimeMillis ( );
			if ( i != 0 )
				TorrozaLog.i ( name, "Rule: Rotate to next tag");
			
			AdTag t = adTags[i];
			TorrozaLog.i ( name, "Fetch Ad from '"+t.name+":"+t.networkId+":"+t.tagId+"'" );
			if ( t.useSDK ) {
				try {
					// Only two SDK networks are handled, the second only for interstitials; any
					// other network logs an error and leaves ad null.
					if ( t.networkId.equals("ADMOB") ) {
						if ( AdMobAd.SDKLoaded() )
							ad = new AdMobAd ( torrozaContext, service, activity, t, 7500 );
						else
							TorrozaLog.e(name, "Did you include 'admob-sdk-android.jar' external jar as a referenced library?");
						
					} else if ( t.networkId.equals("IVDOPIA") && isInterstitial )  {
						if( IVdopiaAd.SDKLoaded() )
							ad = new IVdopiaAd ( torrozaContext, service, activity, t, 7500 );
						else
							TorrozaLog.e( name, "Did you include 'iVdopia_Android_SDK_v1.4.7.jar' external jar as a referenced library?");

					} else
						TorrozaLog.e(name, "'"+t.networkId+ "' " + (isInterstitial? "Interstitial":"Banner") +" Ad is not supported");
					
					// An SDK ad that cannot give a layout counts as no ad, so the loop moves on to
					// the next tag.
					if ( ad != null ) {
						if ( ad.getLayout ( activity ) == null ) 
							ad = null;
					}
					if ( ad == null )
						TorrozaLog.i ( name, "Did not receive ("+t.networkId+") AD");			
				} catch (IllegalStateException e) {
					// IllegalStateException leaves the method at once, without completing or
					// reporting the service; any other exception only skips this tag.
					throw e;
				} catch (Exception e) {
					TorrozaLog.w ( name, "Fetch ("+t.networkId+") ad exception:"+e.getMessage()+":"+e.toString() ) ;
					ad = null;
					continue;
				}
			} else {
				ad = TorrozaAdFetcher.getAd( torrozaContext, service, activity, name, t, 7500 );
				if ( ad == null )
					TorrozaLog.i ( name, "Did not receive (URL) AD");			
			}
			if ( ad != null )
				break;
		}
		service.requestCompleted();
		if ( ad != null ) {
			TorrozaLog.i ( name, "Get AD in ("+(System.currentTimeMillis()-startTime)+" ms)");
			return ad;
		}
		else {
			// Only a fetch that got no ad queues the service to the report here.
			AdReport.add ( service ) ;
			AdReport.checkSendReport();
		}
		return ad;
	}
}
