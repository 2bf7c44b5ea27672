// Stand-in for EasyAndroidAnimations' slide out: slides the view out towards the direction and leaves it GONE.
package com.easyandroidanimations.library;

import android.view.View;
import android.view.animation.TranslateAnimation;

public class SlideOutAnimation extends Animation {

	public SlideOutAnimation(View view) {
		super(view);
	}

	@Override
	public void animate() {
		int self = TranslateAnimation.RELATIVE_TO_SELF;
		play(new TranslateAnimation(self, 0, self, dx(), self, 0, self, dy()), View.GONE);
	}
}
