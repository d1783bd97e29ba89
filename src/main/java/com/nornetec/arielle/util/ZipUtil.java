package com.nornetec.arielle.util;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtil {

  private ZipUtil() {
  }

  /**
   * The bytes of the entry the stream stands at.
   */
  public static byte[] getSingleEntry(ZipEntry entry, ZipInputStream stream) throws IOException {
    return ByteStreams.toByteArray(stream);
  }
}
