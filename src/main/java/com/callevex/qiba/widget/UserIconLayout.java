/*
 * Shows a user's round head image followed by a single-line name, and opens UserCenter for that
 * user when tapped. Sizes and the name's color and size come from XML attributes or code defaults.
 * init builds the two children from them, so those fields must be set before init runs. showUser
 * fills in the name, id and image URL from a map, and the id also gates the click, since -1 means
 * no user.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.callevex.qiba.R;
import com.callevex.qiba.UserCenter;
import com.callevex.qiba.utils.UIUtils;

import java.util.HashMap;

public class UserIconLayout extends LinearLayout {

	/**
	 * Stays -1 until a user is set, and showMyCenter does nothing while it is -1.
	 */
	private int userId = -1;
	private String userName;
	private String userHeadUrl;
	private Bitmap mHeadBitmap;
	private Context mContext;

	private SmartImageView mHeaderImg;
	private TextView mNameTextView;

	private static final int fallbackResource = R.drawable.head_def;

	private int mText_W, mText_H, mText_Size, mText_Color, mImg_W, mImg_H;
	private static int mDefaultSize = 12;
	private static int mDefaultImgSize = 50;
	private static int mDefaultColor = Color.BLACK;

	public UserIconLayout(Context context) {
		super(context);
		mText_Size = mDefaultSize;
		mText_Color = mDefaultColor;
		mImg_W = mDefaultImgSize;
		mImg_H = mDefaultImgSize;

		// Overrides the image defaults just set with 32dp in pixels. The name wraps its text, as
		// when the layout's attributes leave its size unset.
		mImg_H = mImg_W = UIUtils.dip2px(context, 32);
		mText_W = mText_H = LayoutParams.WRAP_CONTENT;

		init(context);
	}

	public UserIconLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		getAttrs(context, attrs);
		init(context);
	}

	public UserIconLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getAttrs(context, attrs);
		init(context);
	}

	private void getAttrs(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UserIconLayout);

		try {
			mText_Color = a.getColor(R.styleable.UserIconLayout_nameColor, Color.BLACK);
			// An unset dimension returns the default cast to int, -2, which is WRAP_CONTENT, so a
			// missing attribute makes that child wrap its content.
			mText_H = (int) a.getDimension(R.styleable.UserIconLayout_nameHeight, LayoutParams.WRAP_CONTENT);
			mText_W = (int) a.getDimension(R.styleable.UserIconLayout_nameWidth, LayoutParams.WRAP_CONTENT);
			// Read as a plain float and truncated, then applied through setTextSize, which treats
			// it as sp.
			mText_Size = (int) a.getFloat(R.styleable.UserIconLayout_nameSize, mDefaultSize);

			mImg_W = (int) a.getDimension(R.styleable.UserIconLayout_imgWidth, LayoutParams.WRAP_CONTENT);
			mImg_H = (int) a.getDimension(R.styleable.UserIconLayout_imgHeight, LayoutParams.WRAP_CONTENT);

		} finally {
			a.recycle();
		}
	}

	private void init(Context context) {

		mHeaderImg = new SmartImageView(context);
		mNameTextView = new TextView(context);
		mNameTextView.setSingleLine(true);

		LinearLayout.LayoutParams textparams = new LayoutParams(mText_W, mText_H);
		textparams.gravity = Gravity.CENTER_VERTICAL;
		// The 10 is a raw pixel margin, not dp.
		textparams.leftMargin = 10;
		mNameTextView.setLayoutParams(textparams);
		mNameTextView.setTextColor(mText_Color);
		mNameTextView.setTextSize(mText_Size);

		LinearLayout.LayoutParams imgparams = new LayoutParams(mImg_W, mImg_H);
		mHeaderImg.setLayoutParams(imgparams);

		addView(mHeaderImg);
		addView(mNameTextView);

		mContext = context;

		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showMyCenter();
			}
		});

		// These self-assigned FlowLayout parameters wrap both axes; a parent that sets its own
		// parameters when adding the view replaces them.
		org.apmem.tools.layouts.FlowLayout.LayoutParams param = new org.apmem.tools.layouts.FlowLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(param);
	}

	public void showMyCenter() {
		if (getUserId() != -1) {
			Intent userCenterIntent = new Intent(getContext(), UserCenter.class);
			// NEW_TASK lets startActivity work when the view's context is not an Activity.
			userCenterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			userCenterIntent.putExtra("uid", getUserId());
			getContext().startActivity(userCenterIntent);
		}
	}

	public void showUser(Context context, HashMap<String, String> user, float size) {
		setUserName(user.get("userName"));
		// parseInt throws NumberFormatException when userId is missing or not numeric, and by then
		// the name has already been set.
		setUserId(Integer.parseInt(user.get("userId")));
		setUserHeadUrl(user.get("userHeadUrl"));
		setTextSize(size);
	}

	public void showUser(Context context, HashMap<String, String> user) {
		setUserName(user.get("userName"));
		setUserId(Integer.parseInt(user.get("userId")));
		setUserHeadUrl(user.get("userHeadUrl"));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

	}

	public void setTextSize(float size) {
		mNameTextView.setTextSize(size);
	}

	public void setTextColor(int color) {
		mNameTextView.setTextColor(color);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
		mNameTextView.setText(userName);
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserHeadUrl() {
		return userHeadUrl;
	}

	public void setUserHeadUrl(String userHeadUrl) {
		this.userHeadUrl = userHeadUrl;
		// Round mode is set before loading, and head_def is shown when the image cannot be loaded.
		mHeaderImg.roundMode();
		mHeaderImg.setImageUrl(userHeadUrl, fallbackResource);
	}
}
