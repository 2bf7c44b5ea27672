/*
 * Base class for activities that use a custom title bar instead of the action bar. The overridden
 * setContentView inflates the subclass layout, puts the title bar at index 0 and creates the
 * loading dialog. mBar, mLoading and mBtnSize are all created there, so every title-bar and
 * loading helper works only after setContentView has run. A left-bar click finishes the activity,
 * and every bar click is then passed to onTitleBarItemClicked. startActivity,
 * startActivityForResult and onBackPressed add transition animations.
 */
package com.callevex.qiba;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callevex.qiba.utils.UIUtils;
import com.callevex.qiba.widget.IconFontDrawable;

/**
 * 没有使用 Actionbar 做UI 而是统一自定了标题栏 详见：R.layout.titlebar
 */
public abstract class TitleBarActivity extends FragmentActivity {

	/**
	 * The constructor inflates the bar and assigns the outer mTitleBarView. It then fixes the
	 * bar's height at 45dp.
	 */
	class TitleBar {
		TextView mLeftbar, mMiddlebar, mRightbar, mAttach;
		private View.OnClickListener mClickListener;

		public TitleBar() {
			mTitleBarView = getLayoutInflater().inflate(R.layout.titlebar, null);
			RelativeLayout layout = (RelativeLayout) mTitleBarView.findViewById(R.id.titleRoot);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UIUtils
					.dip2px(getApplicationContext(), 45));
			layout.setLayoutParams(p);
			mLeftbar = (TextView) mTitleBarView.findViewById(R.id.leftbar);
			mMiddlebar = (TextView) mTitleBarView.findViewById(R.id.middlebar);
			mRightbar = (TextView) mTitleBarView.findViewById(R.id.rightbar);
			mAttach = (TextView) mTitleBarView.findViewById(R.id.attachbar);
		}

		/**
		 * Uses the outer mBar rather than this, which works only because initTitle assigns mBar
		 * before calling setListener.
		 */
		public void setListener(View.OnClickListener lis) {
			mClickListener = lis;
			mBar.mLeftbar.setOnClickListener(mClickListener);
			mBar.mMiddlebar.setOnClickListener(mClickListener);
			mBar.mRightbar.setOnClickListener(mClickListener);

		}

	}

	private LoadingDialog mLoading;
	private View mTitleBarView;
	private boolean mDone = true;
	public LinearLayout mContentView;
	Object mExtraInfo;
	TitleBar mBar;
	private int mBtnSize;

	@Override
	public void setContentView(int layoutResID) {

		initTitle();
		// The subclass layout's root must be a LinearLayout, or the cast throws. The title bar
		// becomes its first child.
		mContentView = (LinearLayout) getLayoutInflater().inflate(layoutResID, null);
		mContentView.addView(mTitleBarView, 0);
		super.setContentView(mContentView);
		mLoading = new LoadingDialog(this);
		// Side length in pixels of the icon drawn by the icon version of showRightBar.
		mBtnSize = UIUtils.dip2px(this, 30);
	}

	public void showLoading(int timeout) {
		mLoading.showLoadingDiaLog(timeout);
	}

	public void hideLoading() {
		mLoading.hideLoadingDiaLog();
	}

	public View getTitleBar() {
		return mTitleBarView;
	}

	private void initTitle() {
		mBar = new TitleBar();
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A left-bar click finishes the activity but is still forwarded to
				// onTitleBarItemClicked.
				switch (v.getId()) {
				case R.id.leftbar:
					finish();
					break;

				default:
					break;
				}
				onTitleBarItemClicked(v);
			}
		};
		mBar.setListener(click);
		// Both side buttons start hidden; subclasses turn them on as needed.
		showRightBar(false, null);
		showLeftBar(false);
	}

	public void setTitleBarTitle(SpannableString ss) {
		if (null != mBar.mMiddlebar) {
			mBar.mMiddlebar.setText(ss);
		}
	}

	public void setTitleBarTitle(String title) {
		if (null != mBar.mMiddlebar) {
			mBar.mMiddlebar.setText(title);
		}
	}

	public void showLeftBar(boolean show) {
		mBar.mLeftbar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showRightBar(boolean show, String text) {
		if (null != text) {
			mBar.mRightbar.setText(text);
		}
		mBar.mRightbar.setVisibility(show ? View.VISIBLE : View.GONE);

	}

	/**
	 * Clears the button text and draws an icon-font glyph taken from the string resource code. If
	 * mBtnSize is 60 px, the icon is 60×60 with 6 px padding.
	 */
	public void showRightBar(boolean show, int code, int color) {
		mBar.mRightbar.setText("");
		IconFontDrawable draw = new IconFontDrawable(this, getResources().getString(code));
		if (draw != null) {
			draw.setIconColor(color);
			draw.setIconPadding(mBtnSize / 10);
			draw.setBounds(0, 0, mBtnSize, mBtnSize);
			mBar.mRightbar.setCompoundDrawables(null, null, draw, null);
			mBar.mRightbar.setVisibility(show ? View.VISIBLE : View.GONE);
		}

	}

	protected abstract void onTitleBarItemClicked(View v);

	public TextView getTitleBarTitle() {
		return mBar.mMiddlebar;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-arms the animated start for the next startActivity call.
		mDone = true;
	}

	@Override
	protected void onDestroy() {
		mLoading.dismiss();
		super.onDestroy();
		System.gc();
	}

	@Override
	public void startActivity(Intent intent) {
		// Only the first start after each resume goes through UIUtils.startActivityWithAnim and
		// clears mDone. Later starts before the next onResume use the plain platform start.
		if (mDone) {
			mDone = false;
			UIUtils.startActivityWithAnim(this, intent);
		} else
			super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
	}

	public void startActivityNoAm(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back closes through UIUtils.finishActivityWithAnim instead of the default. Subclasses
		// such as TagActivity may override this.
		UIUtils.finishActivityWithAnim(this);
	}
}
