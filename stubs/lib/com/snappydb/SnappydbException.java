// Stand-in for snappydb's SnappydbException: a failed store operation or a missing key.
package com.snappydb;

public class SnappydbException extends Exception {
	public SnappydbException(String msg) {
		super(msg);
	}
}
