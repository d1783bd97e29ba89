/*
 * Stores the licence key as a UTF-8 text file named key.txt. storeKey writes that file in the
 * app's private storage, and readLicenseKey reads the same file back. Every exception is caught
 * and logged at debug level, so callers see only false or an empty string. The handler is a lazily
 * created singleton bound to the Context of its first caller. A second reader looks for the same
 * file name under the SD card's application folder.
 */
package com.nornetec.dmandroid.application.service;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.nornetec.dmandroid.application.DmAndroidConstants;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Class that encapsulates the reading and storing of a license key file.
 */
public class LicenseKeyFileHandlerImpl {

    private static final String CHARSET_NAME = "UTF-8";
    /**
     * Relative path of the key file under the SD-card folder, joined with the platform separator.
     */
    public final static String LICENSE_KEY_FILE_PATH = DmAndroidConstants.DMDIR_ON_SD_CARD + File.separator + "key.txt";
    private static String TAG = "licensekeyreader";
    /**
     * Holds the first context passed in; later calls ignore their argument.
     */
    private static LicenseKeyFileHandlerImpl theInstance;
    /**
     * Used to open the private key file. The static instance keeps it for the life of the process.
     */
    private Context context;

    public static LicenseKeyFileHandlerImpl getInstance(Context context) {
        if (theInstance == null) {
            theInstance = new LicenseKeyFileHandlerImpl(context);
        }
        return theInstance;
    }

    private LicenseKeyFileHandlerImpl(Context context) {
        this.context = context;
    }

    /**
     * Attempts to read the license key from a file in the app internal storage.
     *
     * @return The key, or empty string if there was a problem.
     */
    public String readLicenseKey() {
        // Reads from internal storage, the same place storeKey writes, so a stored key is read
        // back unchanged.
        return readLicenseFileFromInternalStorage();

    }

    /*
    * Writes key to the key file on internal storage
    * Returns true if writing succeeded,otherwise false
    * */
    public boolean storeKey(String key) {

        // Stays false unless opening, writing and closing all complete without an exception.
        boolean result = false;

        OutputStream os;
        try {
            // MODE_PRIVATE replaces any earlier key.txt content. The key is written as UTF-8
            // bytes. A null key throws, and the method returns false.
            os = context.openFileOutput("key.txt", Context.MODE_PRIVATE);

            // The same charset that readLicenseFile decodes with, so a stored key reads back with
            // the same characters.
            Charset charset = Charset.forName(CHARSET_NAME);

            os.write(key.getBytes(charset));

            os.close();
            result = true;
        } catch (Exception e1) {
            // A failure is logged at debug level only; the caller learns of it from the false
            // return.
            Log.d(TAG, "Writing license key file: " + e1.getMessage());
        }

        return result;
    }

    /**
     * Attempts to read the license key from a file in the app internal storage.
     *
     * @return The key, or empty string if there was a problem.
     */
    private String readLicenseFileFromInternalStorage() {
        // Returns "" when the file is missing or cannot be read. The content is returned
        // untrimmed, so a trailing newline becomes part of the key.
        String result = "";
        Log.d(TAG, "readLicenseFileFromInternalStorage()");
        InputStream is;
        try {
            is = context.openFileInput("key.txt");
            result = readLicenseFile(is);

        } catch (Exception e1) {
            // If reading throws, result keeps its empty value because the assignment never
            // happens.
            Log.d(TAG, "Looking for license key file: " + e1.getMessage());
        }

        return result;
    }

    /**
     * Attempts to read the license key from a file on the SD card.
     *
     * @return The key, or empty string if there was a problem.
     */
    private String readLicenseFileFromSdCard() {
        String result = "";
        InputStream inputStream;
        try {
            Log.d(TAG, "readLicenseFileFromSdCard()");

            // The file is looked up as DMDIR_ON_SD_CARD/key.txt under the external storage root,
            // the same relative path as LICENSE_KEY_FILE_PATH.
            File sdCard = Environment.getExternalStorageDirectory();
            File dmDir = new File(sdCard, DmAndroidConstants.DMDIR_ON_SD_CARD);
            File file = new File(dmDir, "key.txt");
            // FileInputStream throws FileNotFoundException when the card or file is absent, and
            // the catch turns that into an empty result.
            inputStream = new FileInputStream(file);

            result = readLicenseFile(inputStream);

        } catch (Exception e1) {
            Log.d(TAG, "Looking for license key file from sdcard: " + e1.getMessage());
        }
        return result;
    }

    /**
     * Reads the license key from an input stream and closes the stream.
     *
     * @return The key.
     */
    private String readLicenseFile(InputStream stream) throws IOException {
        // The whole stream is read as UTF-8 into one string. Both the reader and the stream are
        // closed after a successful read.
        InputStreamReader reader = new InputStreamReader(stream, CHARSET_NAME);
        String result = CharStreams.toString(reader);
        // Only the fact of the read is logged, never the key itself.
        Log.d(TAG, "License key read");
        reader.close();
        stream.close();
        return result;
    }
}
