package com.obrelix.rsync.session;

import java.nio.file.Path;

/**
 * The root folder of a module, outside of which a session may not go.
 */
public final class RestrictedPath {

    private final String _moduleName;
    private final Path _rootPath;

    public RestrictedPath(String moduleName, Path rootPath) {
        _moduleName = moduleName;
        _rootPath = rootPath.toAbsolutePath().normalize();
    }

    public Path get_rootPath() {
        return _rootPath;
    }

    /**
     * @param name a path relative to the root ("/" separated)
     * @return the resolved path
     * @throws RsyncSecurityException if name leads outside of the root
     */
    public Path resolve(String name) {
        Path path = _rootPath.resolve(name).normalize();
        if (!path.startsWith(_rootPath)) {
            throw new RsyncSecurityException(name + " is outside of module " + _moduleName);
        }
        return path;
    }

    @Override
    public String toString() {
        return _moduleName + ":" + _rootPath;
    }
}
