/*
 * Checked exception that carries either a message or a wrapped cause exception.
 */
package com.obrelix.rsync.util;

public class ArgumentParsingError extends Exception {
    public ArgumentParsingError(String msg) {
        super(msg);
    }

    public ArgumentParsingError(Exception e) {
        super(e);
    }

}
