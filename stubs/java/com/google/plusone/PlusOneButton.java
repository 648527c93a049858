/* Stand-in for the Google +1 button (a sign-in service's widget): a plain labelled view; what it is set to is not used. */
package com.google.plusone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PlusOneButton extends TextView {

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("+1");
	}

	public void setSize(String size) {
	}

	public void setAnnotation(String annotation) {
	}

	public void setLink(String link) {
	}
}
