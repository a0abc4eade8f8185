package com.obrelix.rsync.ui;

/**
 * Marks a class that the server can load as a plug-in, such as a ModuleProvider.
 */
public interface Plugin {
}
