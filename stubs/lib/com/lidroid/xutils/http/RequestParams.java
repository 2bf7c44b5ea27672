// Stand-in for xUtils' RequestParams: headers and body fields; files make the body multipart/form-data, else it is form-urlencoded.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps headers and body fields and writes them onto an HttpURLConnection, as form-urlencoded text
 * or, once any field is a file, as multipart/form-data. Body fields are keyed by name, so
 * repeating a name replaces the earlier value.
 */
public class RequestParams {
	private final List<String[]> mHeaders = new ArrayList<String[]>();
	private final Map<String, Object> mBody = new LinkedHashMap<String, Object>();

	public void addHeader(String name, String value) {
		mHeaders.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		mBody.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		mBody.put(name, file);
	}

	/** Sets the headers on conn and writes the body, if there is one. */
	public void writeTo(HttpURLConnection conn) throws IOException {
		for (String[] h : mHeaders) {
			conn.addRequestProperty(h[0], h[1]);
		}
		if (mBody.isEmpty()) {
			return;
		}
		conn.setDoOutput(true);
		boolean multipart = false;
		for (Object v : mBody.values()) {
			multipart |= v instanceof File;
		}
		if (!multipart) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> e : mBody.entrySet()) {
				sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
			}
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.getOutputStream().write(sb.toString().getBytes("UTF-8"));
			return;
		}
		String boundary = "----xutils" + System.nanoTime();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Map.Entry<String, Object> e : mBody.entrySet()) {
			boolean isFile = e.getValue() instanceof File;
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\""
					+ (isFile ? "; filename=\"" + ((File) e.getValue()).getName() + "\"\r\nContent-Type: application/octet-stream" : "")
					+ "\r\n\r\n").getBytes("UTF-8"));
			if (isFile) {
				Files.copy(((File) e.getValue()).toPath(), out);
			} else {
				out.write(((String) e.getValue()).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}
}
