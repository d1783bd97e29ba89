/*
 * Opens class path resources as Guava ByteSources that are read on demand.
 */
package com.nornetec.arielle.util;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;

import java.net.URL;

public final class ResourceUtil {

  private ResourceUtil() {
  }

  /**
   * A class path resource by absolute path, e.g. "/testdb/bmtestfamilies/IceStorm.json".
   *
   * @throws IllegalArgumentException if there is no such resource
   */
  public static ByteSource getByteSource(String path) {
    // A path starting with / is resolved from the class path root; without the slash it would be
    // relative to this class's package.
    URL url = ResourceUtil.class.getResource(path);
    Preconditions.checkArgument(url != null, "No resource %s", path);
    // Nothing is read here; the ByteSource opens the URL afresh each time it is read.
    return Resources.asByteSource(url);
  }
}
