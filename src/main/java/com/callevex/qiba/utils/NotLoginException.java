/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.callevex.qiba.utils;

/**
 * 服务器返回 status -99：未登录
 */
public class NotLoginException extends Exception {
	public NotLoginException(String msg) {
		super(msg);
	}
}
