/*
 * Batches report records and POSTs them as one JSON body with the DCN. The timer task created in
 * start calls AdReport.checkSendReport every minute; that call drains the ready records and hands
 * them to send. send starts a new thread for each batch, and post, being static synchronized, lets
 * only one upload run at a time. A batch is appended to s_Unsent before the request and cleared
 * only on a 2xx answer, so records from a failed post go out again inside a later body.
 */
package com.torroza.android.reports;

import android.content.Context;

import com.torroza.android.Constants;
import com.torroza.android.NonBlockingTimerTask;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaContext;
import com.torroza.android.TorrozaLog;
import com.torroza.android.rules.RuleMgr;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the reports to the ad server (POST of JSON to <ADMAX_SDK_URL_BASE>/adReport), and looks
 * for ready reports once a minute. Reports that could not be sent go with the next ones.
 */
public class ReportMgr {

	final static String s_LogSubTag = "REPORT";

	private static final int REPORT_INTERVAL = 60 * 1000;	// 1 minute

	private static NonBlockingTimerTask s_Reporter = null;
	private static final ArrayList<JSONObject> s_Unsent = new ArrayList<JSONObject>();

	public synchronized static void start ( Context c ) {
		// The null check keeps repeated start calls to one scheduled task; its first run comes one
		// interval, 60000 ms, after start.
		if ( s_Reporter == null ) {
			s_Reporter = new NonBlockingTimerTask () {
				@Override
				public void runTask ( ) {
					AdReport.checkSendReport();
				}
			};
			NonBlockingTimerTask.s_SDKTimer.schedule ( s_Reporter, REPORT_INTERVAL, REPORT_INTERVAL );
		}
	}

	static void send ( final List<JSONObject> services ) {
		new Thread() {
			public void run() {
				post(services);
			}
		}.start();
	}

	/**
	 * The class lock makes send threads queue here, so two posts never share s_Unsent at once.
	 */
	private synchronized static void post ( List<JSONObject> services ) {
		s_Unsent.addAll(services);
		HttpURLConnection conn = null;
		try {
			JSONObject report = new JSONObject();
			report.put("dcn", TorrozaAdManager.getDCN());
			// Every unsent record goes in the body: after a failed batch of two, a new batch of
			// three sends five.
			report.put("services", new JSONArray(s_Unsent));
			conn = (HttpURLConnection) new URL(Constants.ADMAX_SDK_URL_BASE + "/adReport").openConnection();
			conn.setConnectTimeout( Constants.AD_REQUEST_TIMEOUT ) ;
			conn.setReadTimeout( Constants.AD_REQUEST_TIMEOUT ) ;
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Connection", "close");
			if ( TorrozaContext.s_UserAgent != null && TorrozaContext.s_UserAgent.length() > 0 )
				conn.setRequestProperty( "User-Agent", TorrozaContext.s_UserAgent);
			RuleMgr.setCookies(conn);
			OutputStream out = conn.getOutputStream();
			out.write(report.toString().getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			// Any 2xx status, such as 200 or 204, counts as delivered; any other status or an
			// exception leaves s_Unsent as it was.
			if ( status / 100 == 2 )
				s_Unsent.clear();
			TorrozaLog.d( s_LogSubTag, "Report status = "+status );
		} catch ( Exception e ) {
			TorrozaLog.w( s_LogSubTag, "Report exception: "+e.getMessage()+":"+e.toString() );
		} finally {
			if ( conn != null )
				conn.disconnect();
		}
	}
}
