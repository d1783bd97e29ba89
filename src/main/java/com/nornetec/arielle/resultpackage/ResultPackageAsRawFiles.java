/*
 * Byte-level access to a package's files, which ResultPackageAsModelsFromZip parses; the zip
 * implementation reads the zip again for every getter call.
 */
package com.nornetec.arielle.resultpackage;

import com.nornetec.arielle.model.types.Product;

/**
 * The files of a result package as bytes.
 */
public interface ResultPackageAsRawFiles {

  /**
   * The desktop system info (SI.xml), or an empty array if the package has none.
   */
  byte[] getSystemInfoXmlBytes();

  /**
   * The result XML of the run.
   *
   * @throws RuntimeException if the package has none
   */
  byte[] getArielleXmlBytes();

  /**
   * The product the package was opened as, or null if none was given.
   */
  Product getProduct();

  /**
   * Drops any cached file contents; the zip implementation caches nothing and does nothing here.
   */
  void evictCaches();

  /**
   * Where the package came from, e.g. its file path.
   */
  String getSourceId();
}
