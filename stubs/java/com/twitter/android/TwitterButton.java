/* Stand-in for Twitter's tweet button (a sign-in service's widget): a plain labelled view keeping what it is set to. */
package com.twitter.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TwitterButton extends TextView {

	String m_button, m_text, m_url, m_via;

	public TwitterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Tweet");
	}

	public void setButton(String button) {
		m_button = button;
	}

	public void setLink(String text, String url, String via) {
		m_text = text;
		m_url = url;
		m_via = via;
	}
}
