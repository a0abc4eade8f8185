package com.obrelix.rsync.session;

/**
 * The types of rsync low-level I/O errors.
 */
final class IoError {

    /**
     * An I/O error occurred with an uncategorized cause.
     */
    public static final int GENERAL = 1;

    /**
     * An I/O error occurred because a file vanished.
     */
    public static final int VANISHED = 2;

    /**
     * An I/O error occurred during the transfer.
     */
    public static final int TRANSFER = Integer.MIN_VALUE;

    private IoError() {
    }

}
