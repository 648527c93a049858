/*
 * Constants shared across the SDK: default ad position and format, server base, request timeout,
 * log tag, default animation type, and refresh intervals.
 */
package com.torroza.android;

public final class Constants
{
  public static final	String ADMAX_SDK_VERSION    = "3.3.1.11853"; 
  public static final	String ADMAX_DEFAULT_POS    = "header";   
  public static final	String DEFAULT_FORMAT      = "html";
  public static final	String ADMAX_SDK_URL_BASE  = "http://adserver.example";
  public static final int	    AD_REQUEST_TIMEOUT    = 30*1000; // 30 sec
  public static final	String SDK_LOG = "TorrozaSDK";

	final static String DEFAULT_ANIMATION_TYPE = "fade_in_out";
	final static long INFINITE = 0x07FFFFFFFFFFFFFFL;
	/**
	 * The default and minimum refresh intervals are in milliseconds, so 30000 is 30 s and 10000 is
	 * 10 s.
	 */
	final static int DEFAULT_AD_REFRESH_INTERVAL = 30000;
	final static int MIN_AD_REFRESH_INTERVAL = 10000;
	final static long FROZEN = 0x0700000000000000L;
}
