/*
 * Adds nothing to the library layout; the three constructors forward so the app's own class name
 * works from code and from XML, with or without a style.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's flow layout: rows of children that wrap at the right edge.
 */
public class FlowLayout extends org.apmem.tools.layouts.FlowLayout {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
