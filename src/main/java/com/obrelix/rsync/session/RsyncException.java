package com.obrelix.rsync.session;

/**
 * An exception that ends a session: a broken connection, a failed handshake or bad content.
 */
public class RsyncException extends Exception {

    public RsyncException(String message) {
        super(message);
    }

    public RsyncException(Exception e) {
        super(e);
    }

}
