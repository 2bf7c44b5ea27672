// Stand-in for xUtils' HttpRequest: only its method names are used.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public static enum HttpMethod {
		/**
		 * Only GET and POST exist here; the xUtils enum also has PUT, DELETE, HEAD and other
		 * methods.
		 */
		GET, POST
	}
}
