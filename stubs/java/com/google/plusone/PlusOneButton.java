/* Stand-in for the Google +1 button (a sign-in service's widget): a plain labelled view keeping what it is set to. */
package com.google.plusone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PlusOneButton extends TextView {

	String m_size, m_annotation, m_link;

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("+1");
	}

	public void setSize(String size) {
		m_size = size;
	}

	public void setAnnotation(String annotation) {
		m_annotation = annotation;
	}

	public void setLink(String link) {
		m_link = link;
	}
}
