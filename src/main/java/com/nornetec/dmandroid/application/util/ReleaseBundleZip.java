package com.nornetec.dmandroid.application.util;

import android.content.Context;

import com.nornetec.dmandroid.application.activity.WorkloadDownloaderActivity;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ReleaseBundleZip {

    /**
     * check if the extension file is available
     */
    public static boolean bundleAvailable(Context context) {
        // Only the patch expansion file is checked, by its version and its expected size.
        String fileName = Helpers.getExpansionAPKFileName(context, false, WorkloadDownloaderActivity.PATCH_EXPANSION_FILE.mFileVersion);
        boolean fileExists = Helpers.doesFileExist(context, fileName, WorkloadDownloaderActivity.PATCH_EXPANSION_FILE.mFileSize, false);

        return fileExists;

    }

    /**
     * check if the given file exist in bundle zip give as bundlename (full path), return true if exist
     */
    public static boolean hasFile(Context context, String filename) throws IOException {
        // The zip is opened only when the bundle exists, and closed after the lookup. A missing
        // bundle gives false instead of an exception.
        if (!bundleAvailable(context)) {
            return false;
        }
        ZipFile bundle = getBundleZip(context);
        try {
            return bundle.getEntry(filename) != null;
        } finally {
            bundle.close();
        }
    }

    /**
     * extract the bundlefilename from bundle zip to targetfile
     */
    public static void extractFile(Context context, String bundlefilename, File targetFile) throws IOException {
        ZipFile bundle = getBundleZip(context);
        try {
            ZipEntry entry = bundle.getEntry(bundlefilename);
            InputStream is = bundle.getInputStream(entry);
            FileOutputStream os = new FileOutputStream(targetFile);
            try {
                // Copies the entry in 1024-byte chunks until read returns -1.
                byte buf[] = new byte[1024];
                int len;
                long total = 0;
                while ((len = is.read(buf)) != -1) {
                    total += len;
                    os.write(buf, 0, len);
                }
                os.flush();
            } finally {
                os.close();
                is.close();
            }
        } finally {
            // Closing the zip also closes any of its entry streams still open.
            bundle.close();
        }
    }

    /**
     * The file name must resolve the same way as in bundleAvailable, or hasFile checks one file
     * and opens another.
     */
    private static ZipFile getBundleZip(Context context) throws IOException {
        String fileName = Helpers.getExpansionAPKFileName(context, false, WorkloadDownloaderActivity.PATCH_EXPANSION_FILE.mFileVersion);
        return new ZipFile(Helpers.generateSaveFileName(context, fileName));
    }

}
