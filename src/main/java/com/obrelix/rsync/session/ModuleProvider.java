package com.obrelix.rsync.session;

import com.obrelix.rsync.ui.Configuration;
import com.obrelix.rsync.ui.Plugin;

import java.net.InetAddress;
import java.security.Principal;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * A provider of modules for sessions.
 *
 */
public abstract class ModuleProvider implements Plugin {

    /**
     * @return the first provider found by the service loader, or the
     * configuration reader if there is none
     */
    public static ModuleProvider getDefault() {
        ServiceLoader<ModuleProvider> loader = ServiceLoader.load(ModuleProvider.class);
        Iterator iterator = loader.iterator();
        if (iterator.hasNext()) {
            ModuleProvider provider = (ModuleProvider) iterator.next();
            return provider;
        }

        return new Configuration.Reader();
    }

    /**
     * Constructor
     */
    public ModuleProvider() {
    }

    /**
     * @param caddr the address of the client
     * @param subject the principal to use for the main security check
     * @return the modules that can be manipulated
     * @throws ModuleException if there is a problem with the provider
     */
    public abstract Modules newAuthenticated(final InetAddress caddr, final Principal subject) throws ModuleException;

    /**
     * @param caddr the address of the client
     * @return the modules open for manipulation
     * @throws ModuleException if there is a problem with the provider
     */
    public abstract Modules newAnonymous(final InetAddress caddr) throws ModuleException;

}
