/*
 * Static helper around result packages. createResultFile serializes the run state and the optional
 * extras into a new zip, then counts a media scan as pending. The read methods open a package
 * again and look up its entries by name. The pending count and the waiting listeners are
 * process-wide and guarded by the class lock, which the static synchronized scan method also
 * takes. Failures are wrapped in RuntimeException, except in the export, which logs them and
 * returns false.
 */
package com.nornetec.booga.services;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.arielle.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes and reads result packages: a zip of the run's result XML (Arielle.xml), its monitoring
 * data (Monitoring.csv) and the last system info of the run (SystemInfo.json), the last two when
 * there are any. Each stored package is handed to the media scanner; listeners hear when no scan
 * is pending any more.
 */
public final class BenchmarkResultStorageUtil {

  private static final Logger log = LoggerFactory.getLogger(BenchmarkResultStorageUtil.class);
  private static final String RESULT_XML_ENTRY = "Arielle.xml";
  private static final String MONITORING_CSV_ENTRY = "Monitoring.csv";
  private static final String SYSTEM_INFO_ENTRY = "SystemInfo.json";

  /**
   * Listeners waiting for the pending count to reach zero; the list is emptied each time it does.
   */
  private static final List<ScannerListener> scanningListeners = new ArrayList<>();
  private static int pendingScans = 0;

  private BenchmarkResultStorageUtil() {
  }

  /**
   * The folder results are stored in unless a run names another in WRITE_BENCHMARK_RUN_XML_PATH.
   */
  public static String getInternallySavedResultAbsolutePath(Context context) {
    return new File(context.getFilesDir(), "results").getAbsolutePath();
  }

  /**
   * Stores the run as a new package in its folder and starts the media scan of it. A run without
   * a RESULT_ID gets a random one.
   *
   * @param monitoringCsv null or a missing file for none
   * @param systemInfo    null for none
   * @throws RuntimeException if the package cannot be written
   */
  public static File createResultFile(Context context, BenchmarkRunState state, File monitoringCsv,
                                      SystemInfo systemInfo) {
    ConcreteSetting path = state.getSettingByType(SettingType.WRITE_BENCHMARK_RUN_XML_PATH);
    File folder = new File(path == null ? getInternallySavedResultAbsolutePath(context) : path.getStringValue());
    if (state.getApplicationInfo().getInfoItem(InfoItemType.RESULT_ID) == null) {
      // Set on the caller's state before serializing, so the id is in the stored XML and the
      // caller sees it too.
      state.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.RESULT_ID, UUID.randomUUID().toString()));
    }
    File file;
    try {
      // The result of mkdirs is ignored. If the folder still does not exist, createTempFile
      // throws, and the IOException becomes the RuntimeException below.
      folder.mkdirs();
      // createTempFile picks a fresh name that starts with result and ends in .zip, so earlier
      // packages are never overwritten.
      file = File.createTempFile("result", ".zip", folder);
      // Closing the stream at the end of this block writes the zip's directory; the file is
      // complete only after that.
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
        String xml = XmlUtil.documentToString(BenchmarkRunUtil.SERIALIZER.serializeDocument(state));
        ZipUtil.putEntry(zip, RESULT_XML_ENTRY, xml.getBytes(Charsets.UTF_8));
        if (monitoringCsv != null && monitoringCsv.exists()) {
          ZipUtil.putEntry(zip, MONITORING_CSV_ENTRY, Files.toByteArray(monitoringCsv));
        }
        if (systemInfo != null) {
          ZipUtil.putEntry(zip, SYSTEM_INFO_ENTRY, JsonUtil.serialize(systemInfo).getBytes(Charsets.UTF_8));
        }
      }
    } catch (IOException e) {
      throw new RuntimeException("storing the result in " + folder, e);
    }
    log.info("result stored in {}", file);
    scan(context, file);
    return file;
  }

  private static synchronized void scan(Context context, File file) {
    // Counted before the scan starts, so a listener added right after this call waits for it.
    pendingScans++;
    MediaScannerConnection.scanFile(context, new String[] {file.getAbsolutePath()}, null,
        new MediaScannerConnection.OnScanCompletedListener() {
          @Override
          public void onScanCompleted(String path, Uri uri) {
            // Posting to the main looper runs the count update and the listeners on the main
            // thread, whichever thread delivers the scan callback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                scanCompleted();
              }
            });
          }
        });
  }

  private static void scanCompleted() {
    List<ScannerListener> listeners;
    synchronized (BenchmarkResultStorageUtil.class) {
      pendingScans--;
      // Other scans are still pending, so listeners keep waiting for the last one. For example,
      // two packages stored back to back give one notification, after both scans.
      if (pendingScans > 0) {
        return;
      }
      // Copied and cleared under the lock but called outside it, so listeners run without the lock
      // held. A listener added during these callbacks goes to the fresh list, not to this one.
      listeners = new ArrayList<>(scanningListeners);
      scanningListeners.clear();
    }
    for (ScannerListener listener : listeners) {
      listener.scanningFinished();
    }
  }

  /**
   * The listener hears once when no scan is pending, at once if none is.
   */
  public static void addScanningListener(ScannerListener listener) {
    synchronized (BenchmarkResultStorageUtil.class) {
      if (pendingScans > 0) {
        scanningListeners.add(listener);
        return;
      }
    }
    // Runs on the caller's thread, outside the lock, when nothing is pending.
    listener.scanningFinished();
  }

  /**
   * @throws RuntimeException if the package cannot be read or holds no result XML
   */
  public static BenchmarkRunState readBenchmarkRunState(File resultZip) {
    try (ZipFile zip = new ZipFile(resultZip)) {
      ZipEntry entry = zip.getEntry(RESULT_XML_ENTRY);
      if (entry == null) {
        // An unchecked exception, so it gets past the IOException catch and reaches the caller
        // unwrapped.
        throw new IllegalArgumentException("no " + RESULT_XML_ENTRY + " in " + resultZip);
      }
      try (InputStream in = zip.getInputStream(entry)) {
        return BenchmarkRunUtil.SERIALIZER.deserializeDocument(XmlUtil.streamToDocument(in));
      }
    } catch (IOException e) {
      throw new RuntimeException("reading the result " + resultZip, e);
    }
  }

  /**
   * Null if the package has no monitoring data.
   *
   * @throws RuntimeException if the package cannot be read
   */
  public static MonitoringData readMonitoringCsv(File resultZip) {
    try (ZipFile zip = new ZipFile(resultZip)) {
      ZipEntry entry = zip.getEntry(MONITORING_CSV_ENTRY);
      if (entry == null) {
        return null;
      }
      // CsvReader reads from a File, so the entry is first copied to a temporary file in the
      // default temp folder; the finally deletes that file even when parsing fails.
      File csv = File.createTempFile("Monitoring", ".csv");
      try {
        // Both streams are closed before parsing, so the copied data is fully written to the file.
        try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(csv)) {
          ByteStreams.copy(in, out);
        }
        return new CsvReader(csv).parseMonitoringData(Integer.MAX_VALUE);
      } finally {
        csv.delete();
      }
    } catch (IOException e) {
      throw new RuntimeException("reading the monitoring data of " + resultZip, e);
    }
  }

  /**
   * Writes the package's result XML to the target file; false if it cannot.
   */
  public static boolean exportLegacyResultXmlIntoFile(File resultZip, File targetXml) {
    try (ZipFile zip = new ZipFile(resultZip)) {
      ZipEntry entry = zip.getEntry(RESULT_XML_ENTRY);
      if (entry == null) {
        return false;
      }
      // An existing target file is overwritten.
      try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(targetXml)) {
        ByteStreams.copy(in, out);
      }
      return true;
    } catch (IOException e) {
      // Errors end here as false instead of an exception, unlike the other readers.
      log.error("exporting the result XML of {}", resultZip, e);
      return false;
    }
  }
}
