/* Stand-in for the InMobi ad SDK (an ad service): an ad request and why one fails. */
package com.inmobi.androidsdk;

public class IMAdRequest {

	public enum ErrorCode {
		INVALID_REQUEST
	}
}
