/*
 * Checked exception with only a message, so callers must catch or declare it.
 */
package com.callevex.qiba.utils;

/**
 * 服务器返回的 status 不是 1
 */
public class JsonNotstatusException extends Exception {
	public JsonNotstatusException(String msg) {
		super(msg);
	}
}
