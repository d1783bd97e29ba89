/*
 * Separates how a path is read from where it lives: the caller picks the kind of root and gets a
 * FileHandle that uses the matching store.
 */
package com.nornetec.booga.files;

/**
 * Resolves paths to file handles: internal paths are read-only files bundled with the
 * application, absolute paths are file system paths as given, and external paths lie under the
 * external storage root.
 */
public interface Files {

    FileHandle internal(String path);

    FileHandle absolute(String path);

    FileHandle external(String path);
}
