/*
 * Every constructor, whether used from code or inflated from XML, sets the shared icon-font
 * typeface after super, so it replaces any typeface the XML attributes gave.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.callevex.qiba.utils.UIUtils;

/**
 * A TextView drawn in the app font.
 */
public class DDTextView extends TextView {

	public DDTextView(Context context) {
		super(context);
		setTypeface(UIUtils.getCustomTypeFace(context));
	}

	public DDTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(UIUtils.getCustomTypeFace(context));
	}

	public DDTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(UIUtils.getCustomTypeFace(context));
	}
}
