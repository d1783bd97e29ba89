/*
 * Only builds handles; nothing is opened or checked here. Internal handles carry the asset
 * manager, and the other two kinds do not.
 */
package com.nornetec.booga.files.impl;

import android.content.res.AssetManager;
import android.os.Environment;

import com.nornetec.booga.files.FileHandle;
import com.nornetec.booga.files.Files;

import java.io.File;

/**
 * Internal files are the application's assets; external paths are taken relative to the external
 * storage root.
 */
public class AndroidFiles implements Files {

    private final AssetManager assets;

    public AndroidFiles(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public FileHandle internal(String path) {
        return new FileHandle(new File(path), assets);
    }

    @Override
    public FileHandle absolute(String path) {
        return new FileHandle(new File(path));
    }

    @Override
    public FileHandle external(String path) {
        // The external storage root is read on every call, and a path with a leading slash is
        // still joined under that root.
        return new FileHandle(new File(Environment.getExternalStorageDirectory(), path));
    }
}
