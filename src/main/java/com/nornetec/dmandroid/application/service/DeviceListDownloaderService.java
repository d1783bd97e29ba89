/*
 * Downloads a device list JSON and the device images it names into the application directory.
 * onStartCommand reads a "command" extra: "destroy" sets the shared canceled flag, while "start"
 * clears it and launches one background thread unless the started flag shows a download running.
 * The thread downloads to devicelist_download.json and swaps it in for devicelist3.json when it
 * holds at least 10 devices; otherwise it reads the existing devicelist3.json. It then fetches
 * each image missing from images/ and, unless canceled, sends the CRC32 of devicelist3.json and
 * the count of new images to the Messenger in the intent.
 */
package com.nornetec.dmandroid.application.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.nornetec.booga.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the device list json file and images in a background service
 */
public class DeviceListDownloaderService extends IntentService {

    private final static String TAG = "devicelistdownloader";

    /**
     * These are compared with the "command" extra in onStartCommand; any other value is ignored.
     */
    public static String START_COMMAND = "start";
    public static String DESTROY_COMMAND = "destroy";

    /**
     * Both flags are static, so they are shared by every instance of the service. canceled is
     * checked before each image and before reporting, and started stops a second download thread
     * from launching.
     */
    private static volatile AtomicBoolean canceled = new AtomicBoolean(false);
    private static volatile AtomicBoolean started = new AtomicBoolean(false);

    public DeviceListDownloaderService() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without extras or without a "command" string reach super.onStartCommand and do
        // nothing else here.
        if (intent.getExtras() != null) {
            if (intent.getExtras().getString("command") != null) {
                String command = intent.getExtras().getString("command");

                if (command.equals(DeviceListDownloaderService.DESTROY_COMMAND)) {
                    Log.d(TAG, "destroy devicelistdownloader service");
                    canceled.set(true);
                } else if (command.equals(DeviceListDownloaderService.START_COMMAND)) {
                    // A start clears the cancel flag; it launches a new download only when none
                    // is running.
                    canceled.set(false);
                    downloadDeviceListFromS3(intent);
                }
            }
        }

        // IntentService queues the intent for onHandleIntent, which is empty, so the download work
        // happens only on the thread started above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * This method runs given runnable on a new background thread and returns without waiting for it.
     *
     * @param runnable Runnable
     */
    private Thread performOnBackgroundThread(final Runnable runnable) {
        // Exceptions from the runnable are caught and dropped, so they end only this thread.
        final Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                }
            }
        };
        t.start();
        return t;
    }

    /**
     * Method downloads the latest json file from S3 and the images that are not already in application images directory.
     */
    private void downloadDeviceListFromS3(final Intent intent) {
        if (!started.get()) {
            started.set(true);
            performOnBackgroundThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "start devicelistdownloader service");

                    // Both stay 0 when reading or parsing fails before they are updated, and those
                    // zeros are what gets reported.
                    long devicelist3crc32 = 0;
                    int newImages = 0;
                    Bundle extras = intent.getExtras();
                    Messenger messenger = null;
                    if (extras != null) {
                        // Without a "MESSENGER" extra the messenger stays null, and
                        // sendDownloadFinishedMessage sends nothing.
                        messenger = (Messenger) extras.get("MESSENGER");
                    }
                    File applicationDir = FileUtils.getApplicationDirectory(DeviceListDownloaderService.this);
                    File imagesDir = new File(applicationDir, "images");
                    imagesDir.mkdir();

                    Log.d(TAG, "absolute path for images: " + imagesDir.getAbsolutePath());
                    String downloadFileName = "devicelist_download.json";
                    String url = "https://devicelist.example/devicelist3.json";
                    // The boolean result is not used; the validity check below decides whether the
                    // downloaded file replaces the current list.
                    downloadS3File(downloadFileName, url);

                    try {
                        String jsonStr = FileUtils.readFile(DeviceListDownloaderService.this, downloadFileName);

                        if (isValidDeviceListJson(jsonStr)) {
                            replaceDeviceListFileWithDownloadFile();
                        } else {
                            Log.d(TAG, "Download devicelist is not valid json, retrieving data from old bundled devicelist");
                            jsonStr = FileUtils.readFile(DeviceListDownloaderService.this, "devicelist3.json");
                        }

                        // Missing "report", "data" or "devices" keys throw JSONException. The
                        // catch below then skips all image downloads.
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        JSONObject reportObj = jsonObj.getJSONObject("report");
                        JSONObject dataObj = reportObj.getJSONObject("data");
                        JSONArray devices = dataObj.getJSONArray("devices");

                        // Computed after the possible swap, so it covers the new list when the
                        // download was valid and the existing list otherwise.
                        devicelist3crc32 = FileUtils.calculateCrc32(DeviceListDownloaderService.this, "devicelist3.json");

                        for (int i = 0; i < devices.length(); i++) {
                            // Cancellation is seen only between devices; an image that is already
                            // downloading finishes first.
                            if (canceled.get()) {
                                Log.d(TAG, "devicelistdownloader has been canceled");
                                break;
                            }

                            JSONObject deviceObj = devices.getJSONObject(i);
                            // The value is discarded, but getString throws when "name" is missing,
                            // which ends the loop through the catch.
                            deviceObj.getString("name");
                            String imageUrl = deviceObj.getString("imageUrl");

                            if (imageUrl != null && imageUrl.length() > 0) {
                                // Images are kept in the images directory under their file name
                                String imageFile =
                                        imagesDir.getName() + File.separator + trimImageNameOfDirectories(imageUrl);
                                // Check if file already exists
                                if (!FileUtils.imagefileExists(DeviceListDownloaderService.this, imageFile)) {
                                    String imageS3Url = "https://devicelist.example/" + imageUrl;
                                    downloadS3File(imageFile, imageS3Url);
                                    newImages++;
                                }
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "error reading devicelist file", e);
                    }

                    // Only report back if the download was not canceled
                    started.set(false);
                    if (!canceled.get()) {
                        sendDownloadFinishedMessage(messenger, devicelist3crc32, newImages);
                    }
                }
            });
        }
    }

    private boolean isValidDeviceListJson(String jsonStr) {


        // A list is accepted only if report.data.devices parses and has at least 10 entries. Any
        // parse failure, including empty text, is logged and yields false.
        boolean isValid = false;

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONObject reportObj = jsonObj.getJSONObject("report");
            JSONObject dataObj = reportObj.getJSONObject("data");
            JSONArray devices = dataObj.getJSONArray("devices");

            Log.d(TAG, "devicelist length: " + devices.length());

            if (devices.length() >= 10) {
                // A list with at least 10 devices counts as valid
                isValid = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "parsing of device list json failed", e);
        }
        return isValid;
    }

    private void replaceDeviceListFileWithDownloadFile() {
        File applicationDir = FileUtils.getApplicationDirectory(this);
        // Remove the old devicelist
        File oldDeviceListJsonFile = new File(applicationDir, "devicelist3.json");
        // The old list is deleted before the rename; neither the delete nor the rename result is
        // checked.
        oldDeviceListJsonFile.delete();

        // Rename the devicelist_download file as the new devicelist
        File downloadedDeviceList = new File(applicationDir, "devicelist_download.json");
        Log.d(TAG, "Renaming " + downloadedDeviceList + " to " + oldDeviceListJsonFile);
        downloadedDeviceList.renameTo(oldDeviceListJsonFile);
    }

    private String trimImageNameOfDirectories(String imageUrl) {
        // Do some hard coded trimming of the imageUrl to remove all directories
        // As sent by the devicelist json
        int lastSlash = imageUrl.lastIndexOf('/');
        // Example: "a/b/c.png" has its last slash at index 3, giving "c.png". A trailing slash as
        // in "a/b/", or no slash at all, leaves the string unchanged.
        if (lastSlash >= 0 && lastSlash < imageUrl.length() - 1) {
            imageUrl = imageUrl.substring(lastSlash + 1, imageUrl.length());
        }

        return imageUrl;
    }

    private void sendDownloadFinishedMessage(Messenger messenger, long crc32, int newImages) {

        if (null != messenger) {
            Message msg = Message.obtain();
            // The result is carried in arg1 plus a bundle with "crc32" and "newImages" entries
            // that the receiving handler reads.
            msg.arg1 = -1;

            Bundle data = new Bundle();
            data.putLong("crc32", crc32);
            data.putInt("newImages", newImages);
            msg.setData(data);

            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                // A RemoteException, for example when the receiving process has gone, is only
                // logged.
                Log.w(getClass().getName(), "Exception sending message", e);
            }

        }
    }

    /**
     * Method to download files from S3.
     *
     * @param filename     Name to use for the file
     * @param downloadUrl  URL of the file on S3
     * @return True if download was successful
     */
    private boolean downloadS3File(final String filename, final String downloadUrl) {
        boolean downloadSucceed;
        try {
            Log.d(TAG, "download s3 file: " + filename + " - " + downloadUrl);
            File appDir = FileUtils.getApplicationDirectory(this);
            File file = new File(appDir, filename);
            // Rejects names that resolve outside the app directory. For example, with appDir
            // "/data/app", the name "../x" resolves to "/data/x" and the method returns false
            // before any network access.
            if (!isInsideDirectory(appDir, file)) {
                Log.w(TAG, "file name points outside the application directory: " + filename);
                return false;
            }

            URL url = new URL(downloadUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            // This connection supplies only the content length, which is -1 when unknown. The
            // bytes are read through a separate stream from url.openStream.
            long fileSize = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream());

            // Delete old file
            file.delete();
            FileOutputStream output = new FileOutputStream(file);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((count = input.read(data)) != -1) {
                total += count;
                // progress in percent, not published anywhere
                long progress = (int) (100L * total / fileSize);

                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            downloadSucceed = true;
        } catch (Exception e) {
            Log.e(TAG, "error downloading data file: " + downloadUrl, e);
            downloadSucceed = false;
        }

        return downloadSucceed;
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links. Adding the separator keeps
        // "/app/dir2/x" from passing as inside "/app/dir".
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

}
