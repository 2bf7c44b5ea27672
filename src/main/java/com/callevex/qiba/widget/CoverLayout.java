/*
 * A cover panel that slides out when a touch is released at or left of where it started, and
 * slides back in through showCover. mIsAnim blocks new slides and swallows every touch while an
 * animation runs, and onAnimationEnd clears it. The ICoverGone listener is told at release, before
 * the slide has finished.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.SlideInAnimation;
import com.easyandroidanimations.library.SlideOutAnimation;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * 覆盖层
 */
public class CoverLayout extends LinearLayout implements AnimationListener {

    public ValueAnimator animation;
    public boolean mIsGone = false;
    private ICoverGone mCoverGone;
    public boolean mIsAnim = false;
    private float mDownX = 0;

    public CoverLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCoverGone(ICoverGone coverGone) {
        mCoverGone = coverGone;
    }

    public void hideCover(boolean imme) {
        if (mIsAnim) return;
        // The immediate path skips the animation and leaves mIsAnim false.
        if (imme) {
            setVisibility(View.GONE);
        } else {
            mIsAnim = true;
            new SlideOutAnimation(this).setListener(this).setDirection(
                    3).animate();
        }

    }

    public interface ICoverGone {
        void coverGone();
    }

    public void showCover() {
        if (mIsAnim) return;
        mIsAnim = true;
        new SlideInAnimation(this).setListener(this).setDirection(
                3).animate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mIsAnim) return true;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = e.getRawX();
                break;
            case MotionEvent.ACTION_UP:
                // A release at or left of the down point hides the cover: down at x=300 and up at
                // 300 or 120 both hide, up at 310 keeps it.
                if ((mDownX - e.getRawX()) >= 0) {
                    mIsGone = true;
                    hideCover(false);
                    if (mCoverGone != null) mCoverGone.coverGone();
                }
                break;
            default:
                break;
        }


        // Returning true for every event, ACTION_DOWN included, is what makes the later ACTION_UP
        // reach this view.
        return true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mIsAnim = false;
    }

}
