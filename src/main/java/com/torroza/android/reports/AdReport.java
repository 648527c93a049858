package com.torroza.android.reports;

import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The queue of fetch-cycle records waiting to be reported. They are sent only while no
 * interstitial is on screen and no video click is pending.
 */
public class AdReport {

	private static final ArrayList<AdService> s_Queue = new ArrayList<AdService>();
	private static volatile boolean s_Wait4VideoClick = false;

	/**
	 * A new record for one fetch cycle of the position; never null.
	 */
	public static AdService getService ( String position ) {
		return new AdService ( position ) ;
	}

	public static void add ( AdService service ) {
		synchronized ( s_Queue ) {
			if ( service != null && ! s_Queue.contains(service) )
				s_Queue.add(service);
		}
	}

	public static void markWait4VideoClick ( boolean wait ) {
		s_Wait4VideoClick = wait;
	}

	/**
	 * Sends, on another thread, the records that are ready.
	 */
	public static void checkSendReport() {
		if ( s_Wait4VideoClick || TorrozaActivity.interstitialActive() )
			return;
		ArrayList<JSONObject> services = new ArrayList<JSONObject>();
		synchronized ( s_Queue ) {
			for ( Iterator<AdService> it = s_Queue.iterator(); it.hasNext(); ) {
				AdService service = it.next();
				if ( service.sendable() ) {
					it.remove();
					try {
						JSONObject o = service.drain();
						if ( o != null )
							services.add(o);
					} catch ( Exception e ) {
						TorrozaLog.w( ReportMgr.s_LogSubTag, "Report: "+e );
					}
				}
			}
		}
		if ( ! services.isEmpty() )
			ReportMgr.send(services);
	}
}
