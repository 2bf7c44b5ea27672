/*
 * Shows tags fetched from a web API as selectable text chips in a flow layout, and a click selects
 * one chip and clears the others. Loading starts in the constructor: HttpStream.send reads the
 * request from getUrl, and the result arrives in onRequestFinished on a background thread. It is
 * posted through mHandler, so updateLabel rebuilds the chips on the thread that built the view.
 * mTags mirrors the added chips so that selection can walk them, and the optional callbacker hears
 * about load start, load end and selection.
 */
package com.callevex.qiba.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.R;
import com.callevex.qiba.model.Api;
import com.callevex.qiba.model.WebApi;
import com.callevex.qiba.utils.HttpStream;
import com.callevex.qiba.utils.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TagView extends FlowLayout implements View.OnClickListener {

	/**
	 * Static, so every instance shares the 5dp margin in pixels, and it is recomputed on each
	 * construction.
	 */
	private static int margin;
	private ArrayList<DDTextView> mTags;
	private ITagViewCallbacker mCallbacker;
	private Context mContext;

	private String mCurrentTag;

	private Handler mHandler;

	public TagView(Context context) {
		super(context);
		mTags = new ArrayList<DDTextView>();
		mHandler = new Handler();
		init(context);
	}

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTags = new ArrayList<DDTextView>();
		mHandler = new Handler();
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		margin = UIUtils.dip2px(context, 5);

		// Runs before setTagCallbacker can be called, so the first load never reaches
		// beforeLoadTag.
		loadTags();
	}

	public void setTagCallbacker(ITagViewCallbacker tagCallbacker) {
		mCallbacker = tagCallbacker;
	}

	public void loadTags() {

		if (mCallbacker != null) {
			mCallbacker.beforeLoadTag();
		}

		requestTag();

	}

	private void requestTag() {
		HttpStream.send(this);
	}

	@HttpStream.GET(value = "onRequestFinished")
	public HttpStream.Configer getUrl() {
		// 3600 * 24 * 1000 is 86,400,000, a day in milliseconds.
		return new HttpStream.Configer(WebApi.urlLabel, 3600 * 24 * 1000, null);
	}

	// 新线程
	@HttpStream.BACKGROUND
	public synchronized void onRequestFinished(final Api.Qiba q) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				updateLabel(q);
			}
		});

	}

	// 主线程调用
	private void updateLabel(Api.Qiba q) {

		// Both the chips and the list are cleared first, so a failed load leaves no tags and skips
		// afterLoaded.
		removeAllViews();
		mTags.clear();
		if (q == null) {
			LogUtils.d("[-] 加载TAG失败");
		} else {

			List<Api.Tag> tags = q.getTagData().getTaglistList();
			DDTextView tagTextView;
			for (Api.Tag tag : tags) {
				LogUtils.d(tag.getTagName());
				tagTextView = getTagView(tag.getTagName());
				addView(tagTextView);
			}

			if (mCallbacker != null) {
				mCallbacker.afterLoaded(tags);
			}
		}
	}

	private DDTextView getTagView(String text) {
		DDTextView tex = new DDTextView(mContext);
		tex.setText(text);
		org.apmem.tools.layouts.FlowLayout.LayoutParams param = new org.apmem.tools.layouts.FlowLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		param.setMargins(margin, margin, margin, margin);
		tex.setLayoutParams(param);
		tex.setOnClickListener(this);

		// Each new chip starts unselected; a deselect leaves mCurrentTag and the callbacker
		// untouched.
		selectTag(tex, false);

		mTags.add(tex);

		return tex;
	}

	public interface ITagViewCallbacker {
		public void beforeLoadTag();

		public void afterLoaded(List<Api.Tag> tags);

		public void onTagSelectChange(String currentTag, boolean selected);
	}

	public String getCurrentTag() {

		return mCurrentTag;
	}

	/**
	 * Matches trimmed chip text exactly and selects only the first match; other chips keep their
	 * state.
	 */
	public void selectTag(String text) {
		for (DDTextView dd : mTags) {
			if (dd.getText().toString().trim().equals(text)) {
				selectTag(dd, true);
				break;
			}
		}
	}

	private void selectTag(DDTextView v, boolean isSelected) {
		v.setSelected(isSelected);
		changeStateForSelect(v);

		// Only a selection updates mCurrentTag, and the analytics event is sent only when a
		// callbacker is set.
		if (isSelected) {
			mCurrentTag = v.getText().toString();
			if (mCallbacker != null) {
				mCallbacker.onTagSelectChange(getCurrentTag(), isSelected);
				MobclickAgent.onEvent(getContext(), "tab_new_tag");
			}
		}
	}

	private void changeStateForSelect(DDTextView v) {
		boolean selected = v.isSelected();
		v.setTextColor(selected ? Color.WHITE : Color.GRAY);
		v.setBackgroundResource(selected ? R.drawable.round_or : R.drawable.round_corner);
	}

	@Override
	public void onClick(View v) {
		// Visits every chip, selecting the clicked one and clearing the rest, so the callback
		// fires once.
		if (v instanceof DDTextView) {
			for (DDTextView dd : mTags) {
				selectTag(dd, dd.equals(v));
			}
		}
	}
}
