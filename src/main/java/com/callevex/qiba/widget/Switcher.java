/*
 * Draws an on/off toggle as a rounded track with a round knob and drives it from its own touch
 * listener. Touch events update mCurrentX and mHasMoved, and onDraw reads them to place the knob
 * under the finger while dragging, or at the end that matches mIsSwitchOn otherwise. On release, a
 * short movement toggles the state and a longer drag sets it from the half the finger ended in,
 * and then the listener is told. The size comes from dimension resources and is reported by
 * onMeasure whatever the parent's specs are.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.callevex.qiba.R;

public class Switcher extends View implements View.OnTouchListener {

	Paint mPaint;
	RectF mRect;
	float mSlideRadius;
	float mWidth;
	float mHeight;
	float mTouchDownPosX;
	float mCurrentX;

	float mSlideOffset;
	boolean mHasMoved = false;
	boolean mIsSwitchOn = false;

	OnSwitchListener mSwitchListener = null;
	/**
	 * Horizontal distance in pixels that separates a drag from a tap; movement within it on either
	 * side counts as a tap.
	 */
	final float SHAKE_DIS = 15;

	public interface OnSwitchListener {
		public void onSwitched(View view, boolean isSwitchOn);
	}

	public Switcher(Context context) {
		super(context);
		init();
	}

	/**
	 * The size is assigned after init(), so mRect and mSlideRadius are set again from it.
	 */
	public Switcher(Context context, int width, int height) {
		super(context);
		init();
		mWidth = width;
		mHeight = height;
		mSlideRadius = mHeight / 2;
		mRect.set(0, 0, mWidth, mHeight);
	}

	public Switcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOnTouchListener(this);
		mWidth = (int) getResources().getDimension(R.dimen.switcher_width);
		mHeight = (int) getResources().getDimension(R.dimen.switcher_height);
		mSlideRadius = mHeight / 2;

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mRect = new RectF(0, 0, mWidth, mHeight);
		mSlideOffset = getResources().getDimension(R.dimen.switcher_slide_offset);

	}

	/**
	 * Changes the state without invalidate, so the knob moves only on the next redraw; neither
	 * setter notifies the listener.
	 */
	public void setSwitchState(boolean switchState) {
		this.mIsSwitchOn = switchState;
	}

	public boolean getSwitchState() {
		return this.mIsSwitchOn;
	}

	public void updateSwitchState(boolean switchState) {
		mIsSwitchOn = switchState;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// While dragging, the track color follows the half the finger is in and the knob is
		// clamped inside the track. With width 100, height 40 and offset 2 the radius is 20, so
		// the knob center stays between 22 and 78 and the knob radius is 16.
		if (mHasMoved) {
			if (mCurrentX < mWidth / 2) {
				mPaint.setColor(Color.parseColor("#d3d3d3"));
				canvas.drawRoundRect(mRect, mSlideRadius, mSlideRadius, mPaint);
			} else {
				mPaint.setColor(Color.parseColor("#29c66f"));
				canvas.drawRoundRect(mRect, mSlideRadius, mSlideRadius, mPaint);
			}

			float sildePosX = 0;
			if (mCurrentX > mWidth - mSlideRadius - mSlideOffset) {
				sildePosX = mWidth - mSlideRadius - mSlideOffset;
			} else if (mCurrentX < mSlideRadius + mSlideOffset) {
				sildePosX = mSlideRadius + mSlideOffset;
			} else {
				sildePosX = mCurrentX;
			}

			mPaint.setColor(Color.parseColor("#eeeeee"));
			canvas.drawCircle(sildePosX, mHeight / 2, mSlideRadius - mSlideOffset * 2, mPaint);

		} else {
			float sildePosX = 0;
			if (mIsSwitchOn) {
				sildePosX = mWidth - mSlideRadius - mSlideOffset;
				mPaint.setColor(Color.parseColor("#29c66f"));
				canvas.drawRoundRect(mRect, mSlideRadius, mSlideRadius, mPaint);

			} else {
				sildePosX = mSlideRadius + mSlideOffset;
				mPaint.setColor(Color.parseColor("#d3d3d3"));
				canvas.drawRoundRect(mRect, mSlideRadius, mSlideRadius, mPaint);
			}

			mPaint.setColor(Color.parseColor("#ffffff"));
			canvas.drawCircle(sildePosX, mHeight / 2, mSlideRadius - mSlideOffset * 2, mPaint);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mHasMoved = false;
			mCurrentX = event.getX();
			mTouchDownPosX = mCurrentX;
			break;
		case MotionEvent.ACTION_MOVE:
			// MOVE always marks a drag, but it redraws only once the finger is more than SHAKE_DIS
			// from the down point, so small jitter leaves the knob where it is.
			mCurrentX = event.getX();
			mHasMoved = true;
			float disX_m = mTouchDownPosX - mCurrentX;
			if (disX_m < -SHAKE_DIS | disX_m > SHAKE_DIS) {
				invalidate();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// The drag ends without a change, so the knob goes back to mIsSwitchOn.
			mHasMoved = false;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			mCurrentX = event.getX();
			float disX_u = mTouchDownPosX - mCurrentX;
			// Within SHAKE_DIS on either side, for example down at 40 and up at 50, the gesture is
			// a tap and flips the state; otherwise the state is on when the finger ended at or
			// past the middle.
			if (disX_u > -SHAKE_DIS && disX_u < SHAKE_DIS) {
				// 点击
				mIsSwitchOn = !mIsSwitchOn;

				if (null != mSwitchListener) {
					mSwitchListener.onSwitched(v, mIsSwitchOn);
				}
				mCurrentX = mWidth / 2;
			} else {
				if (mCurrentX < mWidth / 2) {
					mIsSwitchOn = false;
				} else {
					mIsSwitchOn = true;
				}

				if (null != mSwitchListener) {
					mSwitchListener.onSwitched(v, mIsSwitchOn);
				}
			}

			// Clearing the drag flag before invalidate makes the next draw snap the knob to the
			// end for the new state.
			mHasMoved = false;
			invalidate();
			break;
		default:
			break;
		}

		// Consuming every event keeps the following MOVE and UP events coming to this listener.
		return true;
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		mSwitchListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		this.setMeasuredDimension((int) mWidth, (int) mHeight);
	}
}
