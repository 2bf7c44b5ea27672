/*
 * Tag picker whose result goes back to CreateTalkActivity. Its layout and fields are injected by
 * xUtils from the annotations. TagView reports its loading through callbacks that show and hide
 * the loading dialog. A toggle flips mAttr and its check icon. Publishing, from the right bar or
 * the back key, returns the chosen tag and the attr flag as the activity result.
 */
package com.callevex.qiba;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.callevex.qiba.model.Api;
import com.callevex.qiba.widget.TagView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 讨论 标签 选择
 * 
 * @see CreateTalkActivity
 */

@ContentView(R.layout.editlabel)
public class TagActivity extends TitleBarActivity implements View.OnClickListener, TagView.ITagViewCallbacker {
	public static final String KEY_TAG = "标签";
	public static final String KEY_ATTR = "跟贴类型";
	@ViewInject(R.id.can_resume)
	View mSwitcher;
	@ViewInject(R.id.check)
	View mCheckIcon;
	@ViewInject(R.id.tag_view)
	TagView mTagView;
	private boolean mAttr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection sets the content view from @ContentView, which goes through
		// TitleBarActivity.setContentView and builds mBar. It also fills the @ViewInject fields,
		// so it must run before initViews.
		ViewUtils.inject(this);
		initViews();

	}

	private void initViews() {
		showRightBar(true, "发布");
		setTitleBarTitle("选择标签");
		showLeftBar(true);

		mSwitcher.setOnClickListener(this);
		mTagView.setTagCallbacker(this);

	}

	@Override
	protected void onTitleBarItemClicked(View v) {
		if (v.equals(mBar.mRightbar)) {
			doPublish();
		}
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("LabelActivity");
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("LabelActivity");
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back does not simply close: with no tag chosen it only shows a toast and stays open.
		// Only the left title-bar button, which finishes directly, leaves without a tag.
		doPublish();
	}

	private boolean doPublish() {
		boolean finish = false;
		String tag = mTagView.getCurrentTag();
		if (TextUtils.isEmpty(tag)) {
			Toast.makeText(this, "请选择一个标签!", Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, CreateTalkActivity.class);
			// The attr flag is sent as 1 or 0. The result code is
			// CreateTalkActivity.CODE_FOR_CHOOSE_LABEL rather than RESULT_OK, so the caller must
			// check for that code.
			intent.putExtra(KEY_ATTR, mAttr ? 1 : 0);
			intent.putExtra(KEY_TAG, tag);
			LogUtils.d(tag);
			setResult(CreateTalkActivity.CODE_FOR_CHOOSE_LABEL, intent);
			finish();
			finish = true;
		}
		return finish;
	}

	private void selectSwitcher() {
		// mAttr starts false; each tap flips it and swaps the check icon to match.
		mAttr = !mAttr;
		mCheckIcon.setBackgroundResource(mAttr ? R.drawable.check_on : R.drawable.check);
	}

	@Override
	public void onClick(View view) {
		if (view.equals(mSwitcher)) {
			selectSwitcher();
		}
	}

	@Override
	public void beforeLoadTag() {
		// The loading dialog is given a 5000 ms timeout; afterLoaded hides it as soon as the tags
		// arrive.
		showLoading(5 * 1000);
	}

	@Override
	public void afterLoaded(List<Api.Tag> tags) {
		hideLoading();
	}

	@Override
	public void onTagSelectChange(String tag, boolean selected) {

	}
}
