/*
 * Bundles a product, a version and one test into a value object whose toString joins the three
 * with spaces. getDlcDefinitionKey builds a product version's DLC resource path from
 * Product.getShortName and Version.getVersionString(2).
 */
package com.nornetec.arielle.model.types;

import com.nornetec.arielle.model.Version;

/**
 * A test of a product at one version, the key of its definitions in the product database.
 */
public final class BenchmarkTestKey {

  private final Product product;
  private final Version version;
  private final TestAndPresetType testAndPresetType;

  public BenchmarkTestKey(Product product, Version version, TestAndPresetType testAndPresetType) {
    this.product = product;
    this.version = version;
    this.testAndPresetType = testAndPresetType;
  }

  public Product getProduct() {
    return product;
  }

  public Version getVersion() {
    return version;
  }

  public TestAndPresetType getTestAndPresetType() {
    return testAndPresetType;
  }

  /**
   * The resource holding the DLC definitions of a product version, e.g. /productdb/3dma/1.0/dlcs.json.
   */
  public static String getDlcDefinitionKey(Product product, Version version) {
    // For Product.PCM_ANDROID the path starts "/productdb/pcma/", followed by the version string
    // and "/dlcs.json".
    return "/productdb/" + product.getShortName() + "/" + version.getVersionString(2) + "/dlcs.json";
  }

  @Override
  public String toString() {
    return product + " " + version + " " + testAndPresetType;
  }
}
