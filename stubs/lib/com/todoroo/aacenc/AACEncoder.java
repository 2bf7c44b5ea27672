// Stand-in for the native AAC encoder: writes the 16-bit mono PCM it gets to the file as WAV (16000 Hz, the rate SoundTouchClient records at), without encoding.
package com.todoroo.aacenc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AACEncoder {
	private static final int SAMPLE_RATE = 16000;

	public static void pcm2aac(byte[] pcm, String path) throws IOException {
		ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length).put(pcm);
		Files.write(Paths.get(path), wav.array());
	}
}
