// Stand-in for EasyAndroidAnimations' slide in: shows the view and slides it in from the direction's side.
package com.easyandroidanimations.library;

import android.view.View;
import android.view.animation.TranslateAnimation;

public class SlideInAnimation extends Animation {

	public SlideInAnimation(View view) {
		super(view);
	}

	@Override
	public void animate() {
		int self = TranslateAnimation.RELATIVE_TO_SELF;
		play(new TranslateAnimation(self, dx(), self, 0, self, dy(), self, 0), View.VISIBLE);
	}
}
