// Stand-in for snappydb's DB (a native store): one file per key in a folder, objects written as JSON by Gson.
package com.snappydb;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

public class DB {
	private final File mFolder;

	DB(File folder) {
		mFolder = folder;
	}

	public void put(String key, Object value) throws SnappydbException {
		try {
			Files.write(file(key).toPath(), new Gson().toJson(value).getBytes("UTF-8"));
		} catch (IOException e) {
			throw new SnappydbException(e.toString());
		}
	}

	/**
	 * Gson rebuilds the object from JSON here, where snappydb reads back its Kryo-serialized
	 * bytes; transient fields are not restored.
	 */
	public <T> T getObject(String key, Class<T> className) throws SnappydbException {
		if (!exists(key)) {
			throw new SnappydbException("Key not found: " + key);
		}
		try {
			return new Gson().fromJson(new String(Files.readAllBytes(file(key).toPath()), "UTF-8"), className);
		} catch (IOException e) {
			throw new SnappydbException(e.toString());
		}
	}

	public boolean exists(String key) throws SnappydbException {
		return file(key).exists();
	}

	public void del(String key) throws SnappydbException {
		file(key).delete();
	}

	/** Nothing to release: every call reads or writes its file directly. */
	public void close() throws SnappydbException {
	}

	private File file(String key) throws SnappydbException {
		try {
			return new File(mFolder, new BigInteger(1, MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))).toString(16));
		} catch (Exception e) {
			throw new SnappydbException(e.toString());
		}
	}
}
