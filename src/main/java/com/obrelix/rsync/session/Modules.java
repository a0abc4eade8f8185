package com.obrelix.rsync.session;

/**
 * A collection of manipulable modules.
 */
public interface Modules {

    /**
     * Provides the named module if it is open.
     *
     * @param name the name of the module to get
     * @return a handle to the module
     * @throws ModuleException if the module is not found, access is denied,
     * or there is another problem
     */
    Module get(final String name) throws ModuleException;

    /**
     * Provides all the open modules.
     *
     * @return an iterator over the modules
     */
    Iterable<Module> all();

}
