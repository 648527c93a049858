/* Stand-in for Facebook's "like" button (a sign-in service's widget): a plain labelled view; what it is set to is not used. */
package com.facebook.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FbLikeButton extends TextView {

	public FbLikeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Like");
	}

	public void setApplicationId(String applicationId) {
	}

	public void setLayout(String layout) {
	}

	public void setAction(String action) {
	}

	public void setUrl(String url) {
	}
}
