/*
 * Lists products, each with a display name and a short name. parseShortName maps a short name back
 * to its product, and resource paths such as BenchmarkTestKey's are built from the short name.
 */
package com.nornetec.arielle.model.types;

/**
 * The products whose results this library handles. An enum, so it can be an annotation value.
 */
public enum Product {
  DM("Dm", "3dm"),
  DM_ANDROID("DmAndroid", "3dma"),
  /**
   * A sub-product; the framework runs it as DM_ANDROID.
   */
  DM_ANDROID_SLING_SHOT("DmAndroidSlingShot", "3dmass"),
  PCMARK_8("Pcm8", "pcm8"),
  PCM_ANDROID("PcmAndroid", "pcma"),
  TEST("Test", "test"),
  UNKNOWN("Unknown", "unknown");

  /**
   * The display name, distinct from Enum.name(): DM_ANDROID.name() is "DM_ANDROID" but getName()
   * is "DmAndroid".
   */
  private final String name;
  private final String shortName;

  Product(String name, String shortName) {
    this.name = name;
    this.shortName = shortName;
  }

  /**
   * The name shown to the user; also used as a folder and file name prefix, so it has no spaces.
   */
  public String getName() {
    return name;
  }

  /**
   * The short name of the command-line option and of resource and URL suffixes, e.g. "pcma".
   */
  public String getShortName() {
    return shortName;
  }

  /**
   * Matches the short name exactly; any other text, UNKNOWN's own included, gives UNKNOWN.
   */
  public static Product parseShortName(String shortName) {
    // For example, "pcma" gives PCM_ANDROID, while "PCMA" or null falls through to UNKNOWN.
    for (Product product : values()) {
      if (product != UNKNOWN && product.shortName.equals(shortName)) {
        return product;
      }
    }
    return UNKNOWN;
  }
}
