package com.torroza.android;

import android.util.Log;

/**
 * The SDK's log, under the tag Constants.SDK_LOG. The first argument of the two-argument forms is
 * a position name or a sub-tag, put before the message. v, d and i write only while logging is
 * on; w and e always write.
 */
public final class TorrozaLog
{
	/**
	 * null until logging is configured, which reads as off.
	 */
	public static Boolean			s_LogOff;

	private TorrozaLog()
	{
	}

	/**
	 * Logs the SDK version and what it sends about the user and the device.
	 */
	public static void logPriv()
	{
		i(null, "SDK " + Constants.ADMAX_SDK_VERSION + ": DCN=" + TorrozaAdManager.getDCN() +
			" test mode=" + TorrozaAdManager.isTestMode() +
			" location=" + TorrozaContext.s_LocationProvider);
	}

	private static boolean on()
	{
		return(TorrozaAdManager.isLogging());
	}

	private static String text(String subTag, String msg)
	{
		return((subTag == null ? "" : subTag + ": ") + msg);
	}

	public static void v(String msg)
	{
		v(null, msg);
	}

	public static void v(String subTag, String msg)
	{
		if (on())
			Log.v(Constants.SDK_LOG, text(subTag, msg));
	}

	public static void d(String msg)
	{
		d(null, msg);
	}

	public static void d(String subTag, String msg)
	{
		if (on())
			Log.d(Constants.SDK_LOG, text(subTag, msg));
	}

	public static void i(String subTag, String msg)
	{
		if (on())
			Log.i(Constants.SDK_LOG, text(subTag, msg));
	}

	public static void w(String msg)
	{
		w(null, msg);
	}

	public static void w(String subTag, String msg)
	{
		Log.w(Constants.SDK_LOG, text(subTag, msg));
	}

	public static void e(String msg)
	{
		e(null, msg);
	}

	public static void e(String subTag, String msg)
	{
		Log.e(Constants.SDK_LOG, text(subTag, msg));
	}
}
