/*
 * Reads folder settings from server.properties and turns the user list into one module per user.
 * getFolder reloads the properties file on every call and resolves the value against the working
 * directory, so an edit takes effect at the next call. Reader builds a fresh module map on each
 * call from the user names the service returns, with each module rooted at spaces/<lower-cased
 * name>, and returns a Modules view backed by that map.
 */
package com.obrelix.rsync.ui;

import com.obrelix.rsync.service.UserService;
import com.obrelix.rsync.session.Module;
import com.obrelix.rsync.session.ModuleException;
import com.obrelix.rsync.session.ModuleNotFoundException;
import com.obrelix.rsync.session.ModuleProvider;
import com.obrelix.rsync.session.Modules;
import com.obrelix.rsync.session.RestrictedPath;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The server's settings, read from server.properties in the working directory: spacesFolder holds
 * one space per user, versionsFolder the versions of the files uploaded.
 */
public final class Configuration {

    public static final String SETTINGS_FILE = "server.properties";

    private Configuration() {
    }

    /**
     * A missing key throws an IOException naming the key and the file; a missing file fails
     * earlier with FileNotFoundException, also an IOException. Example:
     * spacesFolder=data/../spaces with working directory /srv gives /srv/spaces.
     */
    private static Path getFolder(String key) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
            settings.load(in);
        }
        String folder = settings.getProperty(key);
        if (folder == null) {
            throw new IOException(key + " is missing in " + SETTINGS_FILE);
        }
        return Paths.get(folder).toAbsolutePath().normalize();
    }

    public static Path getVersionsFolder() throws IOException {
        return getFolder("versionsFolder");
    }

    /**
     * Makes one readable and writable module per active user, named by the lower-cased user name
     * and rooted at that name in the spaces folder.
     */
    public static class Reader extends ModuleProvider {

        /**
         * The principal is not consulted, so an authenticated client gets exactly the modules an
         * anonymous one would.
         */
        @Override
        public Modules newAuthenticated(InetAddress caddr, Principal subject) throws ModuleException {
            return newAnonymous(caddr);
        }

        @Override
        public Modules newAnonymous(InetAddress caddr) throws ModuleException {
            // The TreeMap keeps modules sorted by name, so all() yields them alphabetically; user
            // names differing only in case map to one key, and the last one read wins.
            final Map<String, Module> modules = new TreeMap<String, Module>();
            try {
                Path spaces = getFolder("spacesFolder");
                for (String user : UserService.readAllUserForModule()) {
                    String name = user.toLowerCase();
                    modules.put(name, new UserModule(name, new RestrictedPath(name, spaces.resolve(name))));
                }
            } catch (IOException | SQLException e) {
                // Both a settings failure and a database failure become ModuleException, so no
                // partly filled map is ever returned.
                throw new ModuleException(e);
            }
            return new Modules() {
                @Override
                public Module get(String name) throws ModuleException {
                    // Lookup is exact and keys are lower case, so a request for "T_m2" would not
                    // find the module "t_m2".
                    Module module = modules.get(name);
                    if (module == null) {
                        throw new ModuleNotFoundException("unknown module " + name);
                    }
                    return module;
                }

                @Override
                public Iterable<Module> all() {
                    return modules.values();
                }
            };
        }
    }

    private static final class UserModule implements Module {

        private final String _name;
        private final RestrictedPath _restrictedPath;

        UserModule(String name, RestrictedPath restrictedPath) {
            _name = name;
            _restrictedPath = restrictedPath;
        }

        @Override
        public String name() {
            return _name;
        }

        @Override
        public String comment() {
            // These modules carry no description text.
            return null;
        }

        @Override
        public RestrictedPath restrictedPath() {
            return _restrictedPath;
        }

        /**
         * Each user has full access to their own module: it is always readable and writable.
         */
        @Override
        public boolean isReadable() {
            return true;
        }

        @Override
        public boolean isWritable() {
            return true;
        }
    }
}
