/*
 * Holds build switches and service endpoints plus two per-install values, PACKAGE_ID and
 * FLURRY_API_KEY, which start as constants and can be overridden by a properties file in the app's
 * private storage. One instance is built lazily by get and reused, and the file is read only then.
 */
package com.solvarex.appyglam;

import android.content.Context;
import android.ext.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

public final class Config {

	private static Config m_instance = null;
	
	public static final boolean EMBEDDED = false;
	public static final boolean MARKET = true;
	public static final boolean PREMIUM = false;
	public static final boolean PRIVACY = false;

	public static final String PROD_SERVICE_URL = "http://www.service.example";
	public static final String PREPROD_SERVICE_URL = "http://preprod.service.example";
	
	public static final String FLURRY_PROD_API_KEY = "YOUR_FLURRY_API_KEY";
	public static final String FLURRY_TEST_API_KEY = "YOUR_FLURRY_API_KEY";
	
	public static final String REFERER = null;
	
	/**
	 * Not read from the properties file, so it keeps its initial value.
	 */
	public String SERVICE_URL = PROD_SERVICE_URL;
	
	public String PACKAGE_ID = "32";
	public String FLURRY_API_KEY = FLURRY_PROD_API_KEY;
	
	/**
	 * The first call creates the instance; later calls return it whatever context they pass.
	 */
	public static Config get(Context context)	{
		if(m_instance == null)
			m_instance = new Config(context);
		return m_instance;
	}

	private Config(Context context)	{
		// A null result keeps all defaults; keys missing from the file keep theirs too.
		Properties p = readConfig(context);
		if(p != null)	{
			PACKAGE_ID = p.getProperty("PACKAGE_ID", PACKAGE_ID);
			FLURRY_API_KEY = p.getProperty("FLURRY_API_KEY", FLURRY_API_KEY);
		}
	}
	
	private void writeConfig(Context context, Properties props)	{
		try	{
			FileOutputStream fos = context.openFileOutput("config.props", Context.MODE_PRIVATE);
			try	{
				props.store(fos, null);
			}
			finally	{
				fos.close();
			}
		}
		catch(Exception e)	{
			Log.e(e);
		}
	}

	/**
	 * Returns null when the file is absent (silently) or unreadable (logged), so the constructor
	 * falls back to defaults.
	 */
	private Properties readConfig(Context context)	{
		Properties props = null;
		try	{
			FileInputStream fis = context.openFileInput("config.props");
			try	{
				props = new Properties();
				props.load(fis);
			}
			finally	{
				fis.close();
			}
		}
		catch(FileNotFoundException e)	{
			// no saved configuration
		}
		catch(Exception e)	{
			Log.e(e);
			props = null;
		}
		return props;
	}
}
