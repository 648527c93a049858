/* Stand-in for the Google Ads SDK (an ad service): an ad request and why one fails. */
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		INVALID_REQUEST
	}
}
