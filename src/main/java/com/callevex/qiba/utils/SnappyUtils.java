/*
 * Opens the database lazily on the first Get; Close drops it so the next Get reopens it; destory
 * closes it before deleting its files.
 */
package com.callevex.qiba.utils;

import android.content.Context;

import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

/**
 * 全局唯一的 Snappy 数据库（Settings.SnappyPath 下）
 */
public class SnappyUtils {

	private static DB sDB;

	/**
	 * 打开失败时返回 null
	 */
	public static synchronized DB Get(Context context) {
		if (sDB == null) {
			try {
				// On failure sDB stays null, so the next call tries to open it again.
				sDB = DBFactory.open(Settings.SnappyPath);
			} catch (SnappydbException e) {
				e.printStackTrace();
			}
		}
		return sDB;
	}

	public static synchronized void Close() {
		if (sDB != null) {
			try {
				sDB.close();
			} catch (SnappydbException e) {
				e.printStackTrace();
			}
			sDB = null;
		}
	}

	/**
	 * 关闭并删除数据库文件（清除缓存）
	 */
	public static synchronized void destory() {
		// Closed first so no open handle remains on the files being deleted.
		Close();
		FileUtils.deleteDir(Settings.SnappyPath);
	}
}
