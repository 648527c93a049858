/* Stand-in for the InMobi ad SDK (an ad service): its version, as the app logs it. */
package com.inmobi.androidsdk;

public final class IMSDKUtil {

	private IMSDKUtil() {
	}

	public static String getSDKVersion() {
		return "stand-in";
	}
}
