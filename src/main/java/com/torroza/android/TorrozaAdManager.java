package com.torroza.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.torroza.android.reports.AdReport;
import com.torroza.android.reports.ReportMgr;
import com.torroza.android.rules.RuleMgr;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * The core Ad Manager.  It is used by the Publisher to register GPS and strategy-based demographic information.
 * 
 */
public class TorrozaAdManager {

	public static final String LOG = Constants.SDK_LOG;
	public static final String SDKVersion = Constants.ADMAX_SDK_VERSION;

	/**
	 * The DCN value, set via setDCN() or the TORROZA_DCN meta-data in AndroidManifest.xml.
	 */
    private static String s_DCN;
    private static String s_Company;
	private static String s_ApplicationName;
    private static String s_ApplicationVersion;
    
    /**
     * Demographic attributes...
     */
    private static GregorianCalendar s_Birthday;
    private static String s_Cn ;
    private static int s_Age = -1;
    private static Gender s_Gender = null;
    private static String s_City;

	public enum Gender { 
		Male("Male", "M"), 
		Female("Female", "F"), 
		Other("Other", "O");
		
		private final String m_Name;
		private final String m_Code;
		Gender(String name, String code) { 
			m_Name = name;
			m_Code = code;
		}
		public String toString() {
			return m_Name;
		}
		public String code() { return m_Code; }
	}
	
    /**
     * Race (e.g. African American) 
     */
    private static Ethnicity s_Enthnicity = null;
    
    private static String s_DesignMarketArea;
    private static String s_State;
    private static String s_PostalCode;
    
    /**
     * Country where user resides (ISO 3166-1 - three-digit) 
     */
    private static String s_Country;
    
	public enum Ethnicity { 
		African_American("African-American", "0"),
		Asian("Asian", "1"),
		Hispanic("Hispanic", "2"),
		White("White", "3"),
		Other("Other", "4");
		
		private final String m_Name;
		private final String m_Code;
		Ethnicity(String name, String code) { 
			m_Name = name;
			m_Code = code;
		}
		public String toString() {
			return m_Name;
		}
		public String code() { return m_Code; }
	}
	
    private static MaritalStatus s_Marital = null;
	
	public enum MaritalStatus { 
		Single("Single", "S"),
		Married("Married", "M"),
		Divorced("Divorced", "D"),
		Other("Other", "O");
		
		private final String m_Name;
		private final String m_Code;

		MaritalStatus(String name, String code) { 
			m_Name = name;
			m_Code = code;
		}
		public String toString() {
			return m_Name;
		}
		public String code() { return m_Code; }
	}

    private static int s_HouseHoldIncome;

    /**
     * Targeting keywords and custom attributes about the user.
     */
    private static String s_Keywords;
	private static Hashtable<String, String> s_ExtraParameters;
	
	private static String s_ReqPostCode;
	private static String s_ReqAreaCode;
	private static String s_ReqKeywords;
	
	
    /**
     * Test mode, set via setTestMode() or the TORROZA_TEST_MODE meta-data in AndroidManifest.xml.
     */
    private static Boolean s_TestMode;

    private static int s_Heuristic = 9;
    
    /**
     * Runs once per process: after the first call that passes its checks, later calls return at
     * once. The application context is kept so that no Activity is held.
     */
    static synchronized void init(Context ctx) {
    	if (TorrozaContext.s_Context == null) {
    		TorrozaContext.s_Context = ctx.getApplicationContext(); // VERY IMPORTANT
    		Resources res = ctx.getResources();
    		DisplayMetrics metrics = res.getDisplayMetrics();
			TorrozaContext.s_Dip2Px = metrics.density;
			// Landscape width is the longer screen side, e.g. 480x800 gives width 800 and height
			// 480.
			TorrozaContext.s_LandscapeWidth = (metrics.widthPixels > metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
			TorrozaContext.s_LandscapeHeight = (metrics.widthPixels > metrics.heightPixels) ? metrics.heightPixels : metrics.widthPixels;
    		// Fine location is preferred over coarse; with neither permission the provider is left
    		// unchanged.
    		if (ctx.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) { 
    			TorrozaContext.s_LocationProvider = LocationManager.GPS_PROVIDER; // higher accuracy for GPS
    		}
    		else if (ctx.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
    			TorrozaContext.s_LocationProvider = LocationManager.NETWORK_PROVIDER; // lower accuracy for network (non-GPS)
    		}
    		TorrozaContext.getCoordinates();

    		try {
	            PackageManager packageManager = ctx.getPackageManager();
	            ApplicationInfo ai = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
	            if (ai != null) {
	            	// Values set in code before init take precedence over manifest meta-data.
	            	if (s_DCN == null) {
	            		String dcn = ai.metaData.getString("TORROZA_DCN");
	            		if (dcn != null && dcn.length() > 0)
	            			s_DCN = dcn;
	            	}
	            	if (s_TestMode == null) 
	            		s_TestMode = ai.metaData.getBoolean("TORROZA_TEST_MODE", false);
	            	// null means logging was never configured; with no manifest entry, logging
	            	// ends up off.
	            	if (TorrozaLog.s_LogOff == null)
	            		TorrozaLog.s_LogOff = ! ai.metaData.getBoolean("TORROZA_LOGGING", false);
	            }
    		} catch (Exception nnf) {
    		}
    		
    		TorrozaLog.logPriv(); 
    		// s_Context is cleared again before each exception, so a later init call runs every
    		// check again.
    		if (s_DCN == null) {
    			TorrozaLog.e("Did not setDCN via TorrozaAdManager.setDCN() method");
    			TorrozaLog.e("Unable to find meta-data value for TORROZA_DCN in AndroidManifest.xml");
    			TorrozaContext.s_Context = null;
    			throw new IllegalStateException(TorrozaAdManager.LOG + ": TORROZA_DCN is not set in AndroidManifest.xml and TorrozaAdManager.setDCN() is not called");
    		}
    		if (ctx.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
    			TorrozaLog.e("No INTERNET permission, cound not get ad...");
    			TorrozaContext.s_Context = null;
    			throw new IllegalStateException(TorrozaAdManager.LOG + ": No INTERNET permission, cound not get ad...");
    		}
    		// A WebView may only be used on the thread that created it, so the user agent is read
    		// here and handed to the worker.
    		WebView webView = new WebView(TorrozaContext.s_Context);
    		final String userAgent = webView.getSettings().getUserAgentString();
    		webView.destroy();
    		new Thread() {
    			public void run() {
    				Thread.yield();  // let other threads run first
    				ReportMgr.start(TorrozaContext.s_Context);
					RuleMgr.start(TorrozaContext.s_Context);
					// Threads waiting on TorrozaContext.class block until s_UserAgent is non-null.
					synchronized (TorrozaContext.class) {
						TorrozaContext.s_UserAgent = userAgent;   // indicates WebView is ready
						TorrozaContext.class.notifyAll();         // wake up threads waiting for the user agent
					}
					AdReport.checkSendReport();
    			}
    		}.start();
    	}
	}
    
    public static void setTestMode(boolean testMode) {
    	s_TestMode = testMode;
    }

    public static boolean isTestMode() {
    	// Unset test mode reads as false.
    	return (s_TestMode == null) ? false : s_TestMode.booleanValue();
    }
    
    public static void setLogging(boolean onOff) {
    	TorrozaLog.s_LogOff = ! onOff;
    	TorrozaLog.logPriv();
    }
    
    public static boolean isLogging() {
    	// Unset logging reads as off.
    	return TorrozaLog.s_LogOff == null ? false : ! TorrozaLog.s_LogOff;
    }
    
    public static void setDCN(String DCN) {
    	TorrozaAdManager.s_DCN = DCN;
    }

    public static String getDCN() {
    	return TorrozaAdManager.s_DCN;
    }

    /**
     * Set the Company name
     */
    public static void setCompanyName(String Company) {
    	TorrozaAdManager.s_Company = Company;
    }

    public static String getCompanyName() {
    	return TorrozaAdManager.s_Company;
    }

    /**
     * Set provider name for Carrier
     */
    public static void setCn(String Cn) {
    	s_Cn = Cn;
    }

    public static String getCn() {
    	return s_Cn;
    }

    /**
     * Set the Application name
     */
    public static void setApplicationName(String ApplicationName) {
    	TorrozaAdManager.s_ApplicationName = ApplicationName;
    }

    public static String getApplicationName() {
    	return TorrozaAdManager.s_ApplicationName;
    }

    /**
     * Set the application's version
     */
    public static void setApplicationVersion(String ApplicationVersion){
		s_ApplicationVersion = ApplicationVersion;
	}

    public static String getApplicationVersion(){
		return s_ApplicationVersion;
	}

    /**
     * Set the Age of the end user (2 - 120)
     */
    public static void setAge(int Age) {
		// Values outside 2..120 are ignored, and any earlier age is kept; -1 means unset.
		if (Age >= 2 && Age <= 120)
			s_Age = Age;
    }

    public static int getAge() {
		return s_Age;
    }
    
    /**
     * Does the user have children?
     * @param hasKids
     */
    public static void setHasKids(boolean hasKids) {
    	// Stored in RuleMgr, not in this class.
    	RuleMgr.s_HasKids = hasKids;
    }
    
    public static boolean hasKids() {
    	return RuleMgr.s_HasKids;
    }
    

    @SuppressWarnings("deprecation")
	@Deprecated
	public static void setDob(Date Dob) {
    	// Date years count from 1900; the birth year must be at most the current year minus 2, and
    	// null also logs the warning.
    	if (Dob != null && Dob.getYear()+1900 < c_Today.get(Calendar.YEAR)-1)
    		s_Birthday = new GregorianCalendar(Dob.getYear()+1900, Dob.getMonth(), Dob.getDate());
    	else
    		TorrozaLog.w("setDob: Are you really less than 2 years old?");
    }

    /**
     * Set the Birthday
     * @param Dob -- GregorianCalendar
     */
    public static void setBirthday(GregorianCalendar Dob) {
    	if (Dob != null) {
    		// Age is compared by year only; 2 to 120 is accepted, otherwise the old birthday
    		// stays. null is ignored silently.
    		int diff = c_Today.get(Calendar.YEAR) - Dob.get(Calendar.YEAR);
    		if (diff > 120 || diff < 2)
        		TorrozaLog.w("setDob: Are you really less than 2 years old?");
    		else
    			s_Birthday = Dob;
    	}
    }

    /**
     * Set the Birthday from day, month, year
     */
    public static void setBirthday(int year, int month, int day) {
    	// 1 <= month <= 12, 1 <= day <= 31
    	if (month < 1 || month > 12)
    		month = 1;
    	// Invalid parts fall back to 1, e.g. (1980, 13, 40) becomes 1 January 1980, then passes
    	// the age check.
    	if (day < 1 || day > 31)
    		day = 1;
    	// GregorianCalendar months are zero-based
    	setBirthday(new GregorianCalendar(year, month - 1, day));
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public static Date getDob() {
    	if (s_Birthday != null)
    		return new Date(s_Birthday.get(Calendar.YEAR)-1900, s_Birthday.get(Calendar.MONTH), s_Birthday.get(Calendar.DAY_OF_MONTH));
    	else
    		return null;
    }
    
    public static GregorianCalendar getBirthday() {
		return s_Birthday;
    }

    /**
     * Set the City of the end user
     */
    public static void setCity(String City) {
		s_City = City;
    }

    public static String getCity() {
		return s_City;
    }

    /**
     * Set the Designated Market Area
     */
    public static void setDesignatedMarketArea(String DesignatedMarketArea) {
    	s_DesignMarketArea = DesignatedMarketArea;
    }

    public static String getDesignatedMarketArea() {
		return s_DesignMarketArea;
    }

    /**
     * Set the State of the end user
     */
    public static void setState(String State) {
		s_State = State;
    }

    public static String getState() {
		return s_State;
    }

    /**
     * Set the Postal Code of the end user (zip code).
     */
    public static void setPostCode(String PostCode){
		s_PostalCode =  PostCode ;
	}

    public static String getPostCode(){
		return s_PostalCode ;
	}

    /**
     * Set where user resides (ISO 3166-1 - three-digit)
     * @param CountryCode -- max 4 characters
     */
    public static void setCountryCode(String CountryCode) {
    	// Longer codes are cut to 4 characters, e.g. "ABCDEF" becomes "ABCD"; null is kept.
    	s_Country = (CountryCode != null && CountryCode.length() > 4) ? CountryCode.substring(0, 4) : CountryCode;
    }

    public static String getCountryCode() {
		return s_Country;
    }

    /**
     * Set the Ethnicity of the end user
     */
    public static void setEnthnicity(Ethnicity Enthnicity) {
    	s_Enthnicity = Enthnicity;
    }

    public static Ethnicity getEnthnicity() {
		return s_Enthnicity;
    }

    /**
     * Set the Gender of the end user
     * @param Gender
     */
    public static void setGender(Gender Gender) {
    	s_Gender = Gender;
    }

    public static Gender getGender() {
		return s_Gender;
    }
    
    /**
     * Set the MaritalStatus of the user
     * @param Marital
     */
    public static void setMarital(MaritalStatus Marital) {
    	s_Marital = Marital;
    }

    public static MaritalStatus getMarital() {
		return s_Marital;
    }

    /**
     * Set the Household Income of the user
     * @param HouseholdIncome
     */
    public static void setHouseholdIncome(int HouseholdIncome) {
	  s_HouseHoldIncome = HouseholdIncome;
    }

    public static int getHouseholdIncome() {
		return s_HouseHoldIncome;
    }

    /**
     * Set the Keywords.
     * The Keyword argument is a comma separated String of keywords used in targeting (256 characters max).
     * @param Keywords
     */
    public static void setKeywords(String Keywords) {
    	s_Keywords = validateKeywords(Keywords);
    }
    
    /**
     * Strings up to 256 characters, including null, are returned unchanged. Longer ones are
     * rebuilt from non-empty comma-separated pieces, stopping at the first piece that would pass
     * 256. For example, three 100-character keys give the first two, 201 characters.
     */
    private static String validateKeywords(String keywords) {
    	if (keywords != null && keywords.length() > 256) {
    		String[] array = keywords.split(",");
    		keywords = "";
    		int size = 0;
    		for (String key : array) {
    			if (key.length() > 0) {
    				if (size > 0) size++; // , separator
    				size += key.length();
    				if (size > 256)
    					break;
    				if (keywords.length() > 0)
    					keywords += ",";
    				keywords += key;
    			}
    		}
    	}
    	return keywords;
    }

    public static String getKeywords() {
    	return s_Keywords;
    }

    
    /**
     * Add a single custom key/value to the extras hashtable.
     * Previous custom elements will be retained.  Null keys or values are ignored.
     * @param key
     * @param value
     */
    public synchronized static void addCustomAttribute(String key, String value) {
		// Hashtable rejects null keys and values, so nulls are skipped here.
		if (s_ExtraParameters == null) {
			s_ExtraParameters = new Hashtable<String, String>();
		}
		if ( key != null && value != null )
			s_ExtraParameters.put(key, value);
	}
	
    /**
     * Set custom attributes as a synchronized Hashtable.
	 * Custom attributes will replace any previously set custom attributes.  If you want both the old values to
	 * exist as well as the new values, add the old values into the hashtable before you call
	 * this method.
     * @param extraParamHastable
     */
    public synchronized static void setExtraParameters(Hashtable<String, String> extraParamHastable) {
		// Stores the caller's table itself; null is allowed, and getExtraParameters replaces it
		// with an empty table.
		s_ExtraParameters = extraParamHastable;
	}

    
    /**
     * Return the Synchronized Hashtable containing the custom attributes
     * @return the custom attributes, never null
     */
    public synchronized static Hashtable<String, String> getExtraParameters() {
    	if (s_ExtraParameters == null) {
    		s_ExtraParameters = new Hashtable<String, String>();
    	}
		return s_ExtraParameters;
	} 
    
    /**
     * Put a location geo-fence on new ad request
     * @param AreaCode
     */
    @Deprecated
    public static void setAreaCode(String AreaCode) {
    	// Shares s_ReqAreaCode with setRequestAreaCode.
    	s_ReqAreaCode = AreaCode;
    }

    @Deprecated
    public static String getAreaCode() {
		return s_ReqAreaCode;
    }

    /**
     * Put a location geo-fence on new ad request
     * @param AreaCode
     */
    public static void setRequestAreaCode(String AreaCode) {
    	s_ReqAreaCode = AreaCode;
	}
	
    public static String getRequestAreaCode() {
		return s_ReqAreaCode;
    }

    /**
     * Add ZIP code to new ad requests to improve location targeting.
     * @param PostCode
     */
    public static void setRequestPostCode(String PostCode) {
		s_ReqPostCode = PostCode;
	}
	
    public static String getRequestPostCode() {
		return s_ReqPostCode;
    }

    /**
     * 
     * Add to Keywords to new ad requests to improve broadcaster targeting
     * @param Keywords -- comma separate values (256 characters max)
     */
    public static void setRequestKeywords(String Keywords) {
    	s_ReqKeywords = validateKeywords(Keywords);
	}
	
    public static String getRequestKeywords() {
		return s_ReqKeywords;
    }
    
    /**
     * set the heuristic to avoid out of memory for WebView implementation of video.
     * @param heuristicMB
     */
    public static void setVideoHeuristic(int heuristicMB) {
    	// Clamped to 0..24 MB, e.g. 30 gives 24 and -5 gives 0.
    	if (heuristicMB > 24)
    		s_Heuristic = 24;
    	else if (heuristicMB < 0)
    		s_Heuristic = 0;
    	else
    		s_Heuristic = heuristicMB;
    }
    
    /**
     * Get the heuristic for WebView (video).  The default is 9MB.
     * @return heuristicMB
     */
    public static int getVideoHeuristic() {
    	return s_Heuristic;
    }
    
	/***
	 * 
	 * Returns a singleton TorrozaAdManager instance.
	 *
	 * <p>
	 * DEPRECATED!!
	 * You should use the Class methods directly like TorrozaAdManager.setGender(Gender.Male)
	 * </p>
	 * 
	 * @return a singleton TorrozaAdManager instance.
	 */
    @Deprecated
	public static TorrozaAdManager sharedInstance() {
		// The instance holds no state; every setting is static.
		return s_SharedInstance;
	}
	private static final TorrozaAdManager s_SharedInstance = new TorrozaAdManager();
	/**
	 * Captured once at class load, so age checks use the year the process started in.
	 */
	private static final GregorianCalendar c_Today = new GregorianCalendar();

	private TorrozaAdManager() {
		
	}

}
