/*
 * Paths are fixed when the class loads; AudioPath ends in a slash so file names append directly,
 * while the others do not.
 */
package com.callevex.qiba.utils;

import android.os.Environment;

/**
 * 应用在外部存储上的文件夹（Splash 逐级创建）
 */
public class Settings {
	public static final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qiba";
	public static final String AudioPath = rootPath + "/audio/";
	public static final String CachePath = rootPath + "/cache";
	public static final String SnappyPath = rootPath + "/snappy";
}
