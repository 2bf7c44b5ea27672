/*
 * Holds one activity and one checked topic: setPublishInfo validates, shareall sends a plain-text
 * intent through a chooser, and onActivityResult only logs what came back.
 */
package com.callevex.qiba.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.info.StoryInfoForPublish;

/**
 * 用系统的分享选择器分享话题
 */
public class ShareUtils {

	/**
	 * Differs from the request code 0 that UIUtils.startActivityWithAnim uses, so the two results
	 * can be told apart.
	 */
	private static final int REQUEST_SHARE = 1;
	private Activity mActivity;
	private StoryInfoForPublish mInfo;

	public ShareUtils(Activity activity) {
		mActivity = activity;
	}

	public void setPublishInfo(StoryInfoForPublish info) throws DDException {
		if (info == null || info.getId() == 0 || TextUtils.isEmpty(info.getTitle())) {
			throw new DDException("[-] 分享信息不完整");
		}
		mInfo = info;
	}

	public void shareall() {
		// Without a successful setPublishInfo first, nothing is shared and the caller gets no
		// error, only a log line.
		if (mInfo == null) {
			LogUtils.d("[-] 没有可分享的信息");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, mInfo.getTitle());
		// The text is the title, the content and a share address carrying the id, one per line.
		intent.putExtra(Intent.EXTRA_TEXT, mInfo.getTitle() + "\n" + mInfo.getContent() + "\nhttp://app.example/share?id=" + mInfo.getId());
		mActivity.startActivityForResult(Intent.createChooser(intent, "分享到"), REQUEST_SHARE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SHARE) {
			LogUtils.d("[+] 分享返回：" + resultCode);
		}
	}
}
