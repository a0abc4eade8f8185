/*
 * Unchecked wrapper that carries another exception as its cause.
 */
package com.obrelix.rsync.util;

public class RuntimeInterruptException extends RuntimeException {
	public RuntimeInterruptException(Exception e) {
		super(e);
	}
}
