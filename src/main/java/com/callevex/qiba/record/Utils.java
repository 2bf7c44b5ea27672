/*
 * Packs 16-bit samples into bytes for the AAC encoder, two bytes per sample: 0x1234 becomes 0x34,
 * 0x12.
 */
package com.callevex.qiba.record;

public class Utils {

	/**
	 * 小端字节序：每个 short 低字节在前
	 */
	public static byte[] shortToByteSmall(short[] buf) {
		byte[] bytes = new byte[buf.length * 2];
		for (int i = 0; i < buf.length; i++) {
			bytes[2 * i] = (byte) buf[i];
			bytes[2 * i + 1] = (byte) (buf[i] >> 8);
		}
		return bytes;
	}
}
