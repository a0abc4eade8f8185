package com.obrelix.rsync.session;

/**
 * A module that can be manipulated by an authenticated rsync session.
 */
public interface Module {

    /**
     * @return the ASCII name of the module
     */
    String name();

    /**
     * @return the ASCII comment describing the module, {@code null} if none
     */
    String comment();

    /**
     * @return the restricted path of the module
     */
    RestrictedPath restrictedPath();

    /**
     * @return {@code true} if the session is allowed to download files from
     * the module, {@code false} otherwise
     */
    boolean isReadable();

    /**
     * @return {@code true} if the session is allowed to upload files to the
     * module, {@code false} otherwise
     */
    boolean isWritable();

}
