/*
 * Gives one read, list and delete API over two stores, chosen by whether an AssetManager was
 * given. With one, the path is looked up in the app's assets and every delete fails; without one,
 * it is a plain java.io.File. Children made by child keep the store of their parent, which list
 * and deleteDirectory rely on.
 */
package com.nornetec.booga.files;

import android.content.res.AssetManager;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or directory on the file system, or, when it has an asset manager, a read-only file
 * bundled with the application.
 */
public class FileHandle {

    private final File file;
    private final AssetManager assets;

    public FileHandle(File file) {
        this(file, null);
    }

    public FileHandle(File file, AssetManager assets) {
        this.file = file;
        this.assets = assets;
    }

    private boolean isInternal() {
        return assets != null;
    }

    /**
     * Asset paths use forward slashes and no leading slash.
     */
    private String assetPath() {
        // Converts Windows-style separators, so data\x.bin becomes data/x.bin; a leading slash is
        // not removed.
        return file.getPath().replace('\\', '/');
    }

    public boolean exists() {
        if (!isInternal()) {
            return file.exists();
        }
        try {
            // An asset's existence can only be tested by opening it, so the stream is opened here
            // and closed at once.
            assets.open(assetPath()).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @throws RuntimeException if the file cannot be read
     */
    public byte[] readBytes() {
        try {
            InputStream input = isInternal() ? assets.open(assetPath()) : new FileInputStream(file);
            try {
                return ByteStreams.toByteArray(input);
            } finally {
                // Closed in finally so that a failed read does not leak the stream.
                input.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Error reading file: " + this, e);
        }
    }

    /**
     * @throws RuntimeException if the file cannot be read or the charset is unknown
     */
    public String readString(String charset) {
        try {
            // UnsupportedEncodingException is an IOException, so an unknown charset lands in the
            // catch; read errors arrive already wrapped by readBytes.
            return new String(readBytes(), charset);
        } catch (IOException e) {
            throw new RuntimeException("Error reading file: " + this, e);
        }
    }

    public FileHandle child(String name) {
        return new FileHandle(new File(file, name), assets);
    }

    /**
     * Internal files are read-only: deleting one always fails.
     */
    public boolean delete() {
        return !isInternal() && file.delete();
    }

    /**
     * Deletes the directory with everything in it.
     */
    public boolean deleteDirectory() {
        if (isInternal()) {
            return false;
        }
        // An empty suffix matches every name. Failed child deletions are ignored, but a directory
        // left non-empty makes the final delete return false.
        for (FileHandle child : list("")) {
            if (child.file.isDirectory()) {
                child.deleteDirectory();
            } else {
                child.delete();
            }
        }
        return file.delete();
    }

    /**
     * The entries of this directory whose names end with the suffix; none if this is no
     * directory.
     */
    public FileHandle[] list(String suffix) {
        List<FileHandle> handles = new ArrayList<FileHandle>();
        String[] names = null;
        try {
            // File.list returns null when this is not a directory, and the null check below turns
            // that into an empty result.
            names = isInternal() ? assets.list(assetPath()) : file.list();
        } catch (IOException e) {
            // no such asset directory: nothing to list
        }
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(suffix)) {
                    handles.add(child(name));
                }
            }
        }
        return handles.toArray(new FileHandle[handles.size()]);
    }

    @Override
    public String toString() {
        return (isInternal() ? "internal:" : "") + file.getPath();
    }
}
