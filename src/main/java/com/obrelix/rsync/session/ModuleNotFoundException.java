package com.obrelix.rsync.session;

/**
 * An exception that indicates a module could not be found.
 */
public class ModuleNotFoundException extends ModuleException {

    /**
     * Constructor
     *
     * @param message the text describing the problem
     */
    public ModuleNotFoundException(String message) {
        super(message);
    }

}
