/* Stand-in for Facebook's "like" button (a sign-in service's widget): a plain labelled view keeping what it is set to. */
package com.facebook.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FbLikeButton extends TextView {

	String m_applicationId, m_layout, m_action, m_url;

	public FbLikeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Like");
	}

	public void setApplicationId(String applicationId) {
		m_applicationId = applicationId;
	}

	public void setLayout(String layout) {
		m_layout = layout;
	}

	public void setAction(String action) {
		m_action = action;
	}

	public void setUrl(String url) {
		m_url = url;
	}
}
