package com.obrelix.rsync.session;

public class RsyncSecurityException extends RuntimeException {

	/**
	 * Constructor
	 * 
	 * @param message
	 *            The description of the security exception
	 */
	public RsyncSecurityException(String message) {
		
		super("Fatal security exception: " + message);
	}

	/**
	 * Constructor
	 * 
	 * @param e
	 *            The exception that caused this one
	 */
	public RsyncSecurityException(final Exception e) {
	
		
		super(e);
	}

}
