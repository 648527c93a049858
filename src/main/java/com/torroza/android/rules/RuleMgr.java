/*
 * Downloads ad rules from the ad server and keeps them fresh on a timer. start does its setup once
 * per process: it enables cookies, restores the last rule and next-fetch time from shared
 * preferences, and schedules fetchRule. Each fetchRule posts the device, app and user parameters
 * built by getTorrozaRequestParams. When a rule arrives it installs and saves it, and in every
 * case it reschedules itself through setFetch, after the rule's time to live or after a 10 minute
 * retry. Cookies set by the server are stored and sent back on later requests.
 */
package com.torroza.android.rules;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.text.format.DateFormat;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.torroza.android.Constants;
import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdFetcher;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaContext;
import com.torroza.android.TorrozaLog;
import com.torroza.android.NonBlockingTimerTask;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * RuleMgr supports the fetching of rules from the Ad servers.
 */
public class RuleMgr {
	
	final static String s_LogSubTag = "RULE";
	
    private static final String PREF_NAME = "com.torroza.AdMaxRule";
    private static final String NEXT_FETCH = "com.torroza.NextFetch";
    private static final String JSON_RULE = "com.torroza.JSonRule";

    private static final int RETRY_TIME = (10 * 60 * 1000);	// 10 minutes    
    private static final String ADMAX_SDK_DEVICE = "ANDROID";

    /**
     * Null until start runs, so it also marks whether start has already done its setup.
     */
    private static SharedPreferences preferences;
    private static String jSonRule;			// From the preference file
    /**
     * Wall-clock time in milliseconds when the next rule download is due; 0 means due now.
     */
    private static long nextFetch = 0;		// From the preference file
    
	private static final Timer timer = NonBlockingTimerTask.s_SDKTimer;
	/**
	 * The pending fetch task, or null while none is pending or one is running; guarded by the
	 * class lock.
	 */
	private static NonBlockingTimerTask s_RuleFetcher = null ;
	private static Pattern s_KeyPattern = null;
	
	/**
	 * Null means the kids flag is not sent at all; otherwise it is sent as Y or N.
	 */
	public static Boolean s_HasKids = null;
	
	private static CookieSyncManager s_SyncMgr = null;
	
	/**
	 * Taken when the class loads; fetchRule measures its 10 second grace before suspend checks
	 * from here.
	 */
	private static long s_LaunchTime = System.currentTimeMillis();
	
	public synchronized static void start(Context c) {
		// Later calls return at once, so the setup and first fetch happen only once.
		if ( preferences == null ) {
			/** enable cookies to be associated with user session */
			CookieSyncManager.createInstance( c ) ;
			loadCookies();
			
            preferences = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            nextFetch = preferences.getLong(NEXT_FETCH, 0);
            jSonRule = preferences.getString(JSON_RULE, "");
            
            if ( jSonRule.length() > 0 ) {
            	try {
	            	Rule r = Rule.fromJson(jSonRule);
	            	if ( r != null ) {
		            	// A saved rule for a different DCN is not installed, and its fetch time is
		            	// discarded to force an early download.
		            	if ( ! r.getDCN().equals(TorrozaAdManager.getDCN() ) ) 
		            		nextFetch = 0;
		            	else
		            		Rule.set(r);
	            	}
            	}
            	catch ( Exception e ) {
            		TorrozaLog.w( s_LogSubTag, "Rule parse exception: "+e.getMessage()+":"+e.toString() );
            	}
            }
            
	    	// Clamped to at least 1 s when a rule is loaded and 1 ms when not. A nextFetch 5
	    	// minutes ahead gives 300000 ms; one already past gives 1000 ms with a rule and 1 ms
	    	// without.
	    	long delay = nextFetch - System.currentTimeMillis();
	    	long minDelay = Rule.rule != null? 1000 : 1;
	    	if ( delay < minDelay ) 
    			delay = minDelay;	    	
	    	setFetch ( delay );
		}
	}
	
	
	/**
	 * setFetch: fetch rules later 
	 */
	private synchronized static void setFetch ( long delay ) {		
	    // Cancelling any pending task keeps at most one fetch scheduled at a time.
	    if ( s_RuleFetcher != null )
	    	s_RuleFetcher.cancel();
	    
		s_RuleFetcher = new NonBlockingTimerTask () {
			@Override
			public void runTask ( ) {
				// Clearing the reference first lets the setFetch at the end of fetchRule schedule
				// the next task without cancelling the one that is running.
				synchronized ( RuleMgr.class ) {
					s_RuleFetcher = null;
				}
				fetchRule();
			}			
		};
		timer.schedule ( s_RuleFetcher, delay );			
	}
	
	private static String getRuleRequestServlet() {
		return "http://ads.example/adRules";
	}
	
    /** 
    * Append parameters to String Builder. UTF-8 encoding the strings value.
    * 
    * @param str
    * @param label
    * @param value
    */
    public static void appendParams(StringBuilder str, String label, String value) {
    	// Null or empty values are skipped. Each pair is prefixed with '&', so the first parameter
    	// must be written directly, as getTorrozaRequestParams does for dcn. Only the value is
    	// URL-encoded: label 'u(city)' with 'New York' becomes '&u(city)=New+York'.
    	if ( (value != null) && (value.length() > 0) ) {
    		try {
    			str.append("&").append(label).append("=").append(URLEncoder.encode(value, "UTF-8"));
    		} catch (UnsupportedEncodingException e) {
    			TorrozaLog.e("UTF-8 encoding exception: "+e);
    		} 	
    	}
    }
	
   /**
    * Compiled once and reused. With both anchors, find succeeds only when the whole key is word
    * characters, so 'my_key1' passes and 'my-key' or 'my key' does not.
    */
   public static synchronized Pattern initPattern() {
		if ( null == s_KeyPattern )
			s_KeyPattern = Pattern.compile ( "^\\w+$" ) ;
		return s_KeyPattern;
	}

	/**
     * Builds the request parameters.
     * 
     * @return	StringBuilder. User must call toString() so that the final 
     * String params value is created.
     */
    public static StringBuilder getTorrozaRequestParams() {
    	StringBuilder params = new StringBuilder();

    	// Any exception stops building and returns the parameters appended so far.
    	try {
	    	params.append("dcn").append("=").append(TorrozaAdManager.getDCN());
	    	appendParams(params, "c", TorrozaContext.getOperator());
	    	appendParams(params, "cn", TorrozaAdManager.getCn());
	    	appendParams(params, "d(name)", ADMAX_SDK_DEVICE + " " + Build.VERSION.RELEASE);
	    	appendParams(params, "d(id)", TorrozaContext.getMD5Uuid() );
	    	appendParams(params, "d(id2)", TorrozaContext.getSHA1Uuid());
	    	appendParams(params, "d(id1)", TorrozaContext.getSHA1IMEI());
	    	appendParams(params, "u(id)", TorrozaContext.getMD5Uuid() );

	    	if (TorrozaAdManager.isTestMode()) {
	    	    appendParams(params, "mode", "test");
	    	}

	    	Location loc = TorrozaContext.getCoordinates();
	    	if ( loc != null ) {
	    	    String location = String.valueOf(loc.getLatitude()) + "," + String.valueOf(loc.getLongitude());
	    	    appendParams(params, "req(loc)", location);
	    	}

	    	appendParams(params, "req(ac)", TorrozaAdManager.getRequestAreaCode());
	    	appendParams(params, "req(keywords)", TorrozaAdManager.getRequestKeywords());
	    	appendParams(params, "req(zip)", TorrozaAdManager.getRequestPostCode());

	    	appendParams(params, "sdk", ADMAX_SDK_DEVICE);
	    	// Joined with '-': the SDK version, then the application name and version when each is
	    	// set.
	    	String vsn = Constants.ADMAX_SDK_VERSION;
	    	if ( TorrozaAdManager.getApplicationName() != null )
	    		vsn += "-"+TorrozaAdManager.getApplicationName();
	    	if ( TorrozaAdManager.getApplicationVersion() != null )
	    		vsn += "-"+TorrozaAdManager.getApplicationVersion();
	    	appendParams(params, "v", vsn);
	    	appendParams(params, "ua", TorrozaContext.s_UserAgent);

	    	// Age is sent only in the range 1 to 119; 0 and out-of-range values are left out.
	    	if ((TorrozaAdManager.getAge() > 0)
		    		&& (TorrozaAdManager.getAge() < 120)) {
			    	appendParams(params, "u(age)", "" + TorrozaAdManager.getAge());
	    	}

	    	appendParams(params, "u(city)", TorrozaAdManager.getCity());
	    	appendParams(params, "u(country)", TorrozaAdManager.getCountryCode());
	    	appendParams(params, "u(dma)", TorrozaAdManager.getDesignatedMarketArea());

	    	if (TorrozaAdManager.getBirthday() != null) {
		    	appendParams(params, "u(dob)",
		    	        DateFormat.format("yyyyMMdd",
		    	                TorrozaAdManager.getBirthday()).toString());
	    	}

	    	if (TorrozaAdManager.getEnthnicity() != null) {
		    	appendParams(params, "u(eth)", "" + TorrozaAdManager.getEnthnicity().code());
	    	}

	    	if (TorrozaAdManager.getGender() != null) {
		    	appendParams(params, "u(gender)", TorrozaAdManager.getGender().code());
	    	}

	    	if ( TorrozaAdManager.getHouseholdIncome() > 0 ) {
	    		appendParams(params, "u(hhi)", "" + TorrozaAdManager.getHouseholdIncome());
	    	}
	    	appendParams(params, "u(keywords)", TorrozaAdManager.getKeywords());

	    	if ( s_HasKids!=null ) {
	    		appendParams( params, "u(kids)", s_HasKids.booleanValue()?"Y":"N" ) ;
	    	}

	    	if (TorrozaAdManager.getMarital() != null) {
		    	appendParams(params, "u(marital)", TorrozaAdManager.getMarital().code());
	    	}

	    	appendParams(params, "u(state)", TorrozaAdManager.getState());
	    	appendParams(params, "u(zip)", TorrozaAdManager.getPostCode() );
	    	
	    	// Each extra parameter is sent as p(key). Entries with null values, or keys failing
	    	// the word-character pattern, are dropped, and Hashtable enumeration gives no fixed
	    	// order.
	    	Hashtable<String, String> h = TorrozaAdManager.getExtraParameters();
	    	if ( h != null ) {
		    	initPattern();	    		
		    	for ( Enumeration<String> e = h.keys() ; e.hasMoreElements(); ) {
		    		String key = e.nextElement() ;
		    		Object o = h.get(key);
		    		if ( o != null ) {
			    		Matcher m = s_KeyPattern.matcher(key);
			    		if ( m.find() )
			    			appendParams(params, "p("+key+")", o.toString());
		    		}
		    	}
	    	}
    	} catch (Exception e) {
    		
    	}

    	return params;
    }	
    
    static void fetchRule() {
    	// Suspend check only applies after the first 10 seconds since launch
    	long timeSpent =  System.currentTimeMillis() - s_LaunchTime ;
    	// Suspend checking is skipped for the first 10 seconds after the class loads; the pause
    	// check and yield always run before the network request.
    	if ( timeSpent > 10000 ) { 
    		TorrozaAdFetcher.checkSuspend();
    	}
    	TorrozaAdFetcher.checkPause(s_LogSubTag);
	    	
    	TorrozaActivity.yieldToInterstitial();
    	HttpURLConnection conn = null;
    	InputStream in = null;
    	OutputStream out = null;
        // Starts at the 10 minute retry and is replaced only by a new rule's time to live, so
        // every failure path reschedules in 10 minutes.
        int when = RETRY_TIME;

	    try
	    {
            String urlStr = getRuleRequestServlet();
            URL url = new URL(urlStr);

            HttpURLConnection.setFollowRedirects(true);
        	conn = (HttpURLConnection) url.openConnection();
    		conn.setConnectTimeout( Constants.AD_REQUEST_TIMEOUT ) ;
    		conn.setReadTimeout( Constants.AD_REQUEST_TIMEOUT ) ;
    		
        	conn.setDoInput(true);
        	conn.setDoOutput(true);
        	// gzip is asked for here, which is why the body is unwrapped with GZIPInputStream when
        	// the server reports that encoding.
        	conn.setRequestProperty("Accept-Encoding", "gzip");
        	conn.setRequestProperty("Connection", "close");
	    	conn.setRequestMethod("POST");	    	
            //Set a user agent
	    	if ( TorrozaContext.s_UserAgent != null && TorrozaContext.s_UserAgent.length() > 0 )
	    		conn.setRequestProperty( "User-Agent", TorrozaContext.s_UserAgent);
	    	
	    	/** Add cookies */
	    	setCookies(conn);
		    		
	    	// Send POST output.
	    	out = conn.getOutputStream();
	    	String p = getTorrozaRequestParams().toString();
		    out.write( p.getBytes ( "UTF-8" ) );
		    /** Save cookies, if provided by the Server */
		    saveCookies(conn, s_LogSubTag);
	    	
	    	StringBuilder dataBuilder = new StringBuilder();
	    	// saveCookies already made the connection send the POST and read the response headers.
	    	// Only 200 and 201 bodies are read.
	    	int statuscode = conn.getResponseCode();
	    	if ( statuscode == HttpURLConnection.HTTP_OK || statuscode == HttpURLConnection.HTTP_CREATED ) {
	    		String contentEncoding = conn.getContentEncoding();
	    	    if ( contentEncoding != null && contentEncoding.equalsIgnoreCase( "gzip" ) )
	    	        in = new GZIPInputStream(conn.getInputStream());
	    	    else
	    	        in = conn.getInputStream();
	    		
	    	    // Reads the decoded UTF-8 text in 1500-char chunks until end of stream.
	    	    char[] buf = new char [1500];
	    	    int count;
	    	    Reader reader = new InputStreamReader ( in, "UTF-8" ) ;
	    	    while ( (count=reader.read(buf)) != -1 ) {
	    	    	dataBuilder.append ( buf, 0, count );
	    	    }
		    	
	    	    // We should have received a Rule ...
	    	    if ( dataBuilder.length() > 200 ) {
		    	    // Bodies of 200 characters or fewer are treated as empty. This local string
		    	    // shadows the static jSonRule, which keeps the value read at start.
		    	    String jSonRule = dataBuilder.toString() ;
	        		Rule r = Rule.fromJson(jSonRule);
	        		// If parsing returns null, the rule in force is kept and when stays at 10
	        		// minutes, but the body is still saved below; a parse exception skips saving
	        		// entirely.
	        		if ( r != null ) {
	    		    	Rule.set(r);
				        when = Rule.rule.timeToLive();
				        TorrozaLog.i( s_LogSubTag, "Got new rules: next download in "+when+" ms");
	        		}
	        		
				    // Saving the next fetch time and the raw JSON lets start restore them after a
				    // restart.
				    SharedPreferences.Editor editor = preferences.edit();
	        		long nextFetch = System.currentTimeMillis() + when;
	    	    	editor.putLong(NEXT_FETCH, nextFetch) ;
	    	    	editor.putString(JSON_RULE, jSonRule);
				    editor.commit();
	    	    }
	    	    else
	    	    	TorrozaLog.w( s_LogSubTag, "Received empty rule from '"+url.getHost()+"'");
	    	    
	    	}
	    	else
	    		TorrozaLog.w( s_LogSubTag, "Download status = "+statuscode);
        } catch ( Exception e ) {
        	TorrozaLog.w ( s_LogSubTag, "Rule exception: "+e.getMessage()+":"+e.toString() ) ;
        } finally {
        	// Close errors are ignored, so cleanup never stops the rescheduling below.
        	if (  in != null ) {
        		try { in.close ( ) ; } catch ( Exception e ) {}
        	}
        	if (  out != null ) {
        		try { out.close ( ) ; } catch ( Exception e ) {}
        	}
        	if ( conn != null ) {
        		try { conn.disconnect(); } catch (Exception e ) {}
        	}
        }

        // Always runs, so the fetch chain continues after success, a bad status or an exception.
        setFetch ( when ) ;
    }
    
    
    /** 
     * Sync the cookie storage and enable cookies.
  	 */
  	private static void loadCookies() {
  		// Runs once. The CookieSyncManager cached here is what saveCookies syncs through, so start
  		// must have run first.
  		if ( s_SyncMgr == null ) {
	  		s_SyncMgr = CookieSyncManager.getInstance();
	  		 s_SyncMgr.sync();
	  		CookieManager.getInstance().setAcceptCookie(true);
  		}
  	} 

    /** 
     * 
     * Try to load specific cookie from cookie storage.
     * 
     * */
    public static void setCookies( HttpURLConnection conn ) {
    	CookieManager cookieMgr = CookieManager.getInstance();
    	// Expired cookies are dropped before reading, so only live ones for the ad server are
    	// sent.
    	cookieMgr.removeExpiredCookie();
    	String cookieStr = cookieMgr.getCookie("http://ads.example");
    	if ( cookieStr != null && cookieStr.length() > 0 )
    		conn.setRequestProperty( "Cookie", cookieStr ) ;
    }

    /**
     * 
     * Try to save specific cookie
     * 
     * @param conn
     */
	public static void saveCookies( HttpURLConnection conn, String subTag ) {
    	/** Save the cookies the server has provided us with */
    	Map<String, List<String>> fields = null;
    	try { 
    		// A failure reading the headers is treated the same as receiving no cookies.
    		fields = conn.getHeaderFields(); 
    	} catch ( Exception e ) {
    	}
    	List<String> cookies = null;
    	if ( fields != null )
    		cookies = fields.get( "set-cookie" ) ;
    	if ( cookies != null && cookies.size() != 0 ) {
    		CookieManager cookieMgr = CookieManager.getInstance();
    		for ( String cookie : cookies ) {
    			// Each Set-Cookie value is stored against the same ad server address that
    			// setCookies reads from, and the store is synced once after all are added.
    			cookieMgr.setCookie("http://ads.example", cookie );
    		}
    		s_SyncMgr.sync();
    	}
    	else
    		TorrozaLog.v ( subTag, "Did not receive any COOKIE from the Server");
    }
}
