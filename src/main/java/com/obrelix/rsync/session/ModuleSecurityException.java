package com.obrelix.rsync.session;

/**
 * An exception that indicates an authorization problem with a module.
 */
public class ModuleSecurityException extends ModuleException {

    /**
     * Constructor
     *
     * @param message the text describing the problem
     */
    public ModuleSecurityException(String message) {
        super(message);
    }

}
