/*
 * Reads the bytes of one ZIP entry from a positioned ZipInputStream and writes one complete entry
 * to a ZipOutputStream.
 */
package com.nornetec.arielle.util;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {

  private ZipUtil() {
  }

  /**
   * The bytes of the entry the stream stands at.
   */
  public static byte[] getSingleEntry(ZipEntry entry, ZipInputStream stream) throws IOException {
    // A ZipInputStream reports end of stream at the end of the current entry, so this reads
    // exactly that entry; getNextEntry must have been called first.
    return ByteStreams.toByteArray(stream);
  }

  /**
   * Writes one whole entry.
   */
  public static void putEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
    // putNextEntry closes any entry still open. The closeEntry afterwards leaves the stream ready
    // for the next entry, and the stream itself stays open for the caller.
    zip.putNextEntry(new ZipEntry(name));
    zip.write(content);
    zip.closeEntry();
  }
}
