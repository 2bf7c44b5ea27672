/*
 * A checked exception with a message; the audio player catches it around playback.
 */
package com.callevex.qiba.utils;

public class DDException extends Exception {		
	public DDException(String meg) {
		super(meg);
	}
	
}
