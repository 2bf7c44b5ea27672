// Stand-in for EasyAndroidAnimations' fade out: fades the view out and leaves it GONE.
package com.easyandroidanimations.library;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class FadeOutAnimation extends Animation {

	public FadeOutAnimation(View view) {
		super(view);
	}

	@Override
	public void animate() {
		play(new AlphaAnimation(1f, 0f), View.GONE);
	}
}
