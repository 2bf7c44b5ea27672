// Stand-in for EasyAndroidAnimations' base animation: plays a platform view animation on the view, sets the
// view's visibility as the animation implies and tells the listener at the end.
package com.easyandroidanimations.library;

import android.view.View;

public abstract class Animation {
	protected View view;
	/** 1 left, 2 right, 3 up, 4 down */
	protected int direction;
	private AnimationListener listener;

	public Animation(View view) {
		this.view = view;
	}

	public Animation setListener(AnimationListener listener) {
		this.listener = listener;
		return this;
	}

	public Animation setDirection(int direction) {
		this.direction = direction;
		return this;
	}

	public abstract void animate();

	/** VISIBLE is set at the start (animations in), anything else at the end (animations out). */
	protected void play(android.view.animation.Animation anim, final int visibility) {
		anim.setDuration(500);
		anim.setAnimationListener(new android.view.animation.Animation.AnimationListener() {

			@Override
			public void onAnimationStart(android.view.animation.Animation a) {
			}

			@Override
			public void onAnimationRepeat(android.view.animation.Animation a) {
			}

			@Override
			public void onAnimationEnd(android.view.animation.Animation a) {
				view.setVisibility(visibility);
				if (listener != null) listener.onAnimationEnd(Animation.this);
			}
		});
		if (visibility == View.VISIBLE) view.setVisibility(View.VISIBLE);
		view.startAnimation(anim);
	}

	/** Offset of one view width/height towards the direction. */
	protected float dx() {
		return direction == 1 ? -1 : direction == 2 ? 1 : 0;
	}

	protected float dy() {
		return direction == 3 ? -1 : direction == 4 ? 1 : 0;
	}
}
