/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the digest as hex.
 */
package com.callevex.qiba.utils;

import java.security.MessageDigest;

public class MD5Util {

	/**
	 * 32 位小写十六进制的 MD5
	 */
	public static String encode(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"))) {
				// & 0xff makes the byte unsigned, so -1 prints as ff and not ffffffff; %02x pads
				// 10 to 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
