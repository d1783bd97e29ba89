/*
 * Reads the system info and result XML entries from a zip held as a ByteSource. The source is
 * opened again for every getter call, so it must be readable more than once, and nothing is kept
 * between calls. The result XML is required and its absence throws, while a missing SI.xml gives
 * an empty array.
 */
package com.nornetec.arielle.resultpackage.impl;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.resultpackage.ResultPackageAsRawFiles;
import com.nornetec.arielle.util.ZipUtil;
import com.google.common.io.ByteSource;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultPackageAsRawFilesFromZip implements ResultPackageAsRawFiles {

  /**
   * Uses ResultPackageAsModelsFromZip's logger, so the missing-entry warnings appear under that
   * class's name.
   */
  private static final Logger log =
      LoggerFactory.getLogger(ResultPackageAsModelsFromZip.class);

  /**
   * May be null; it is only handed back by getProduct and never read while scanning.
   */
  private final Product product;
  private final ByteSource zipFileBytes;
  private final String sourceId;

  private static final String LEGACY_RESULT_XML = "Result.xml";
  private static final String LEGACY_RESULT_XML_LOWER_CASE = "result.xml";
  private static final String ARIELLE_XML = "Arielle.xml";
  private static final String SI_XML = "SI.xml";

  /**
   * Selects which entry names getZipEntry accepts.
   */
  private enum EntryType {
    DESKTOP_SYSTEM_INFO, BENCHMARK_RUN
  }

  /**
   * Only stores the arguments; the zip is first read by a getter.
   */
  public ResultPackageAsRawFilesFromZip(ByteSource zipFileBytes, Product product, String sourceId) {
    this.product = product;
    this.zipFileBytes = zipFileBytes;
    this.sourceId = sourceId;
  }

  /**
   * Each call reads the zip again from the start and returns the first entry whose name matches
   * the type. When throwIfNotfound is false, a missing entry logs a warning and returns an empty
   * array.
   */
  private byte[] getZipEntry(EntryType type, boolean throwIfNotfound) {
    // Both streams are closed on every path, including the early returns that hand back an entry's
    // bytes.
    try (InputStream zipIn = zipFileBytes.openBufferedStream();
        ZipInputStream stream = new ZipInputStream(zipIn)) {
      while (true) {
        // getNextEntry returns null after the last entry, which ends the scan.
        ZipEntry entry = stream.getNextEntry();
        if (entry == null) {
          break;
        }
        String entryName = entry.getName();
        /*
         * The benchmark run may be stored as Arielle.xml or, in legacy packages, as result.xml or
         * Result.xml, so the entry name is checked against each of them.
         */
        switch (type) {
          case DESKTOP_SYSTEM_INFO:
            // Exact match, so an SI.xml inside a folder of the zip is not found.
            if (entryName.equals(SI_XML)) {
              return ZipUtil.getSingleEntry(entry, stream);
            }
            break;
          // Any other type is looked up as a benchmark run.
          default:
          case BENCHMARK_RUN:
            // Names match exactly, and whichever accepted name comes first in the zip wins.
            if (entryName.equals(ARIELLE_XML)) {
              return ZipUtil.getSingleEntry(entry, stream);
            }
            if (entryName.equals(LEGACY_RESULT_XML_LOWER_CASE)) {
              return ZipUtil.getSingleEntry(entry, stream);
            }
            if (entryName.equals(LEGACY_RESULT_XML)) {
              return ZipUtil.getSingleEntry(entry, stream);
            }
            break;
        }
      }
    } catch (Exception e) {
      // Any failure while reading, including I/O errors, is rethrown unchecked and tagged with the
      // source id.
      throw new RuntimeException("Opening result zip " + getSourceId(), e);
    }
    // Reached only when the scan ends without a match; this exception is thrown outside the try,
    // so it is not wrapped again.
    String message = "Failed to read item " + type + " from zip " + getSourceId();
    if (throwIfNotfound) {
      throw new RuntimeException(message);
    }
    log.warn(message);
    return new byte[0];
  }

  @Override
  public byte[] getSystemInfoXmlBytes() {
    // SI.xml is optional, so a package without it yields an empty array.
    return getZipEntry(EntryType.DESKTOP_SYSTEM_INFO, false);
  }


  @Override
  public byte[] getArielleXmlBytes() {
    // The benchmark run is required, so a package without one throws.
    return getZipEntry(EntryType.BENCHMARK_RUN, true);
  }

  @Override
  public Product getProduct() {
    return product;
  }

  /**
   * Nothing is cached, so there is nothing to evict.
   */
  @Override
  public void evictCaches() {
    // nop
  }

  @Override
  public String getSourceId() {
    return sourceId;
  }

  @Override
  public String toString() {
    return "Result file " + getSourceId();
  }

}
