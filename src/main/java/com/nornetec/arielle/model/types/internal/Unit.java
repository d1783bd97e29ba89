/*
 * Each constant holds the English suffix that SimpleDecimalFormatter returns; FPS gives fps and
 * PERCENT a percent sign.
 */
package com.nornetec.arielle.model.types.internal;

/**
 * The unit of a result value, with the suffix shown after it in English.
 */
public enum Unit {
  UNITLESS(""),
  FPS("fps"),
  PERCENT("%");

  private final String englishSuffix;

  Unit(String englishSuffix) {
    this.englishSuffix = englishSuffix;
  }

  public String getEnglishSuffix() {
    return englishSuffix;
  }
}
