/*
 * Previews a story before sharing it. The story comes as a StoryInfoForPublish from the launching
 * intent. It is handed to ShareUtils, and a preview page for the story's id is loaded into a
 * WebView. The right title-bar button ("分享到") calls ShareUtils.shareall. Results from activities
 * started during sharing are passed on to ShareUtils in onActivityResult.
 */
package com.callevex.qiba;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.callevex.qiba.info.StoryInfoForPublish;
import com.callevex.qiba.utils.DDException;
import com.callevex.qiba.utils.ShareUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 分享页面
 * 
 */
public class ShareActivity extends TitleBarActivity {

	private ShareActivity activity = this;
	private int mId;
	private ShareUtils mShareUtils;
	StoryInfoForPublish mInfo;

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shareacvivity);
		// The intent must carry the story under StoryInfoForPublish.KEY; without it, getId is
		// called on null and onCreate throws.
		mInfo = (StoryInfoForPublish) getIntent().getSerializableExtra(StoryInfoForPublish.KEY);
		mId = mInfo.getId();

		mShareUtils = new ShareUtils(this);

		// If setPublishInfo rejects the data, only a toast is shown; the preview still loads and
		// the share button is still set up.
		try {
			mShareUtils.setPublishInfo(mInfo);
		} catch (DDException e) {
			Toast.makeText(activity, "分享失败，用户数据错误", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		initViews();

		// 移除系统自带的 js 接口
		mWebView.removeJavascriptInterface("searchBoxJavaBredge_");
		// The preview page is addressed by the story id with preview=1.
		mWebView.loadUrl("http://app.example/share?preview=1&id=" + mId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mShareUtils.onActivityResult(requestCode, resultCode, data);
	}

	private void initViews() {
		mWebView = (WebView) findViewById(R.id.webView1);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		WebViewClient webClient = new WebViewClient();
		mWebView.setWebViewClient(webClient);

		WebSettings ws = mWebView.getSettings();
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mBar.mMiddlebar.setText("分享预览");
		mBar.mMiddlebar.setTextSize(20);
		showRightBar(true, "分享到");
		// This replaces the listener that TitleBar.setListener put on the right bar, so this
		// button's taps never reach onTitleBarItemClicked.
		mBar.mRightbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mShareUtils.shareall();
			}
		});
	}

	@Override
	public void onTitleBarItemClicked(View v) {

	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("ShareActivity");
		super.onResume();

	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("ShareActivity");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
