/*
 * Pulses the layout by scaling it about its own center from 1.0 to 1.3 and back, repeating without
 * end until stopRippleAnimation clears it.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

/**
 * Background behind the record button: it pulses while recording.
 */
public class RippleBackground extends RelativeLayout {

	public RippleBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startRippleAnimation() {
		// The pivot is 0.5 of the view's own width and height, so it grows from the center, not
		// from the top-left corner; each call builds a new animation that replaces any running
		// one.
		Animation ripple = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		ripple.setDuration(800);
		ripple.setRepeatMode(Animation.REVERSE);
		ripple.setRepeatCount(Animation.INFINITE);
		startAnimation(ripple);
	}

	public void stopRippleAnimation() {
		clearAnimation();
	}
}
