/*
 * Static file helpers: recursive size and delete, directory creation, and turning a file or
 * content Uri into a path.
 */
package com.callevex.qiba.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtils {

	public static long countDirSize(File dir) {
		long size = 0;
		for (File file : dir.listFiles()) {
			// Subdirectories add their own recursive total; directory entries themselves add
			// nothing.
			size += file.isDirectory() ? countDirSize(file) : file.length();
		}
		return size;
	}

	/**
	 * 删除目录及其下所有文件
	 */
	public static void deleteDir(String path) {
		File dir = new File(path);
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				// Children go first because File.delete fails on a directory that is not empty.
				deleteDir(file.getPath());
			}
		}
		dir.delete();
	}

	public static void createDir(String path) {
		// Also creates missing parents; a directory that already exists is left as it is.
		new File(path).mkdirs();
	}

	/**
	 * file:// 直接取路径，content:// 从媒体库查出文件路径
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// Only the first row of the query is read.
		cursor.moveToFirst();
		String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		cursor.close();
		return path;
	}
}
