/*
 * Bit masks for a transmitFlags word, combined with bitwise OR and tested with AND.
 */
package com.obrelix.rsync.session;

final class TransmitFlags {

    /**
     * transmitFlags bits
     */
    static final int TOP_DIR = 1 << 0;
    static final int SAME_MODE = 1 << 1;
    static final int EXTENDED_FLAGS = 1 << 2;
    static final int SAME_UID = 1 << 3;
    static final int SAME_GID = 1 << 4;
    static final int SAME_NAME = 1 << 5;
    static final int LONG_NAME = 1 << 6;
    static final int SAME_TIME = 1 << 7;
    /**
     * Values jump from bit 7 to bit 10, and bits 8 and 9 have no name here.
     */
    static final int USER_NAME_FOLLOWS = 1 << 10;
    static final int GROUP_NAME_FOLLOWS = 1 << 11;
    static final int IO_ERROR_ENDLIST = 1 << 12;

    private TransmitFlags() {
    }

}
