package com.obrelix.rsync.io;

/**
 * Exception that is thrown when failing to open a file.
 */
public class FileViewOpenFailed extends FileViewReadError {

	/**
	 * Constructor
	 * 
	 * @param message
	 *            The error message for the exception.
	 */
	FileViewOpenFailed(String message) {
		// This subclasses FileViewReadError, so a catch of read errors also covers failed opens.
		super(message);
	}
}
