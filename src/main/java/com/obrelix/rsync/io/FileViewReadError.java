package com.obrelix.rsync.io;

/**
 * Exception that is thrown in case of an error when reading data from a
 * file.
 */
public class FileViewReadError extends Exception {
	
	/**
	 * Constructor
	 * 
	 * @param cause
	 *            The exception that was the cause of this exception.
	 */
	FileViewReadError(Exception cause) {
		// Both constructors are package-private, so only this package throws it and code elsewhere
		// can only catch it.
		super(cause);
	}
	
	/**
	 * Constructor
	 * 
	 * @param message
	 *            The error message for the exception.
	 */
	FileViewReadError(String message) {
		super(message);
	}
}
