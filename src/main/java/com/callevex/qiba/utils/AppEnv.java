/*
 * Constants shared across the app: a debug flag, picture size limits, the cache timeout in
 * milliseconds and a base server address.
 */
package com.callevex.qiba.utils;

public class AppEnv {
	public static final boolean DEBUG = false;
	public static final int MAX_PIC_WIDTH = 600; 
	public static final int MAX_PIC_HEIGHT = 2000; 
	public static final long CACHE_TIMEOUT = 60000;
	public static final String REALMNAME = "http://server.example";
}
