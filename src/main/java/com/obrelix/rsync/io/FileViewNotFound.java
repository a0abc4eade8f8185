package com.obrelix.rsync.io;

/**
 * Exception that is thrown when trying to open a file that does not exist.
 */
public class FileViewNotFound extends FileViewOpenFailed {
	
	/**
	 * Constructor
	 * 
	 * @param message
	 *            The error message for the exception.
	 */
	FileViewNotFound(String message) {
		// This subclasses FileViewOpenFailed, so a catch of open failures also catches a missing
		// file.
		super(message);
	}
}
