/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.obrelix.rsync.util;

public class OverflowException extends RuntimeException {

	public OverflowException(String msg) {
		super(msg);
	}
}
