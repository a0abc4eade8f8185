package com.obrelix.rsync.session;

/**
 * An exception that indicates a non-fatal protocol violation.
 */
public class RsyncProtocolException extends RuntimeException {

    /**
     * Constructor
     *
     * @param msg the text describing the violation
     */
    public RsyncProtocolException(final String msg) {
        super(msg);
    }

    /**
     * Constructor
     *
     * @param e the exception that caused this one
     */
    public RsyncProtocolException(final Exception e) {
        super(e);
    }

}
