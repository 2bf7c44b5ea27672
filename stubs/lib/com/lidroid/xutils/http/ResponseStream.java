// Stand-in for xUtils' ResponseStream: the body of a synchronous request.
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResponseStream {
	private final InputStream mIn;

	public ResponseStream(InputStream in) {
		mIn = in;
	}

	/** Reads the whole body as UTF-8 and closes the stream. */
	public String readString() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = mIn.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		mIn.close();
		return out.toString("UTF-8");
	}
}
