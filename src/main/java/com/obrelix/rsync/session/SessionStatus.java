package com.obrelix.rsync.session;

/**
 * The outcome of a handshake.
 */
public enum SessionStatus {
    /** the client was refused */
    ERROR,
    /** the work ended in the handshake, which the client takes as success */
    EXIT,
    /** a transfer follows */
    OK
}
