/*
 * Lazily creates the one player that all callers share; getInstance is synchronized so two threads
 * cannot each create one.
 */
package com.callevex.qiba.utils;

import android.media.MediaPlayer;

/**
 * 应用唯一的 MediaPlayer，release 之后下次 getInstance 重新创建
 */
public class MediaPlayerHelper extends MediaPlayer {

	private static MediaPlayerHelper instance;

	public static synchronized MediaPlayerHelper getInstance() {
		if (instance == null) {
			instance = new MediaPlayerHelper();
		}
		return instance;
	}

	@Override
	public void release() {
		super.release();
		// A released player cannot be reused, so the next getInstance builds a new one.
		instance = null;
	}
}
