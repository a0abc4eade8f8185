package com.obrelix.rsync.session;

/**
 * An exception that indicates a problem with a module.
 */
public class ModuleException extends Exception {

    /**
     * Constructor
     *
     * @param message the text describing the problem
     */
    public ModuleException(String message) {
        super(message);
    }

    /**
     * Constructor
     *
     * @param t the cause
     */
    public ModuleException(final Throwable t) {
        super(t);
    }

}
