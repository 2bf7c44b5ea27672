// Stand-in for EasyAndroidAnimations' fade in: shows the view and fades it in.
package com.easyandroidanimations.library;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class FadeInAnimation extends Animation {

	public FadeInAnimation(View view) {
		super(view);
	}

	@Override
	public void animate() {
		play(new AlphaAnimation(0f, 1f), View.VISIBLE);
	}
}
