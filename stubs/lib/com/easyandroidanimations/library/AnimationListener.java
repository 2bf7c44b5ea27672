// Stand-in for EasyAndroidAnimations' end listener.
package com.easyandroidanimations.library;

public interface AnimationListener {
	void onAnimationEnd(Animation animation);
}
