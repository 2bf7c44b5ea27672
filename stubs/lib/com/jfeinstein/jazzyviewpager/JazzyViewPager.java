// Stand-in for JazzyViewPager: the support ViewPager; page transition effects are not drawn.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class JazzyViewPager extends ViewPager {

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Transitions are not drawn, so the page needs no registering. */
	public void setObjectForPosition(Object obj, int position) {
	}
}
