/* Stand-in for Twitter's tweet button (a sign-in service's widget): a plain labelled view; what it is set to is not used. */
package com.twitter.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TwitterButton extends TextView {

	public TwitterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Tweet");
	}

	public void setButton(String button) {
	}

	public void setLink(String text, String url, String via) {
	}
}
