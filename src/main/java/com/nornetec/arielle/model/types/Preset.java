/*
 * Lists benchmark presets, each with a short suffix, a camel-case name and a display name. The
 * short name is both the JSON form and the key of getPresetByShortName, and families list which
 * presets they run in.
 */
package com.nornetec.arielle.model.types;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The preset of a benchmark test. Longer names come before the names they end with (ES_30_UNLIMITED
 * before UNLIMITED), so a scan in declaration order for a name suffix finds the most specific one.
 * In JSON a preset is its short name, the form the web pages pass back.
 */
public enum Preset {
  DEFAULT("", "Default", ""),
  ES_30_HDR_UNLIMITED("Es30HdrU", "Es30HdrUnlimited", "ES 3.0 HDR Unlimited"),
  ES_31_HDR_UNLIMITED("Es31HdrU", "Es31HdrUnlimited", "ES 3.1 HDR Unlimited"),
  ES_30_UNLIMITED("Es30U", "Es30Unlimited", "ES 3.0 Unlimited"),
  ES_31_UNLIMITED("Es31U", "Es31Unlimited", "ES 3.1 Unlimited"),
  ES_30_HDR("Es30Hdr", "Es30Hdr", "ES 3.0 HDR"),
  ES_31_HDR("Es31Hdr", "Es31Hdr", "ES 3.1 HDR"),
  ES_30("Es30", "Es30", "ES 3.0"),
  ES_31("Es31", "Es31", "ES 3.1"),
  /**
   * Its short name "EU" ends with UNLIMITED's "U", so it sits above UNLIMITED for the suffix scan
   * the type describes.
   */
  ENTRY_UNLIMITED("EU", "EntryUnlimited", "Entry Unlimited"),
  ENTRY("E", "Entry", "Entry"),
  PERFORMANCE("P", "Performance", "Performance"),
  EXTREME("X", "Extreme", "Extreme"),
  ULTRA("R", "Ultra", "Ultra"),
  UNLIMITED("U", "Unlimited", "Unlimited"),
  CUSTOM("C", "Custom", "Custom"),
  ACCELERATED("A", "Accelerated", "Accelerated"),
  CONVENTIONAL("O", "Conventional", "Conventional"),
  PCMARK("M", "Pcmark", "");

  private final String shortName;
  /**
   * Holds the camel-case name that getName returns, not Enum.name(): PERFORMANCE.name() is
   * "PERFORMANCE" while getName() is "Performance".
   */
  private final String name;
  private final String sensibleName;

  Preset(String shortName, String name, String sensibleName) {
    this.shortName = shortName;
    this.name = name;
    this.sensibleName = sensibleName;
  }

  /**
   * The suffix of test and workload names, e.g. "X" in "IceStormX". DEFAULT's is empty.
   */
  @JsonValue
  public String getShortName() {
    return shortName;
  }

  /**
   * The camel-case name, e.g. "Custom", the suffix of custom result names.
   */
  public String getName() {
    return name;
  }

  /**
   * The name shown after the test name, or "" where a preset adds nothing to it.
   */
  public String getSensibleNameOrEmpty() {
    return sensibleName;
  }

  public boolean isCustom() {
    return this == CUSTOM;
  }

  /**
   * @throws IllegalArgumentException for a short name no preset has
   */
  public static Preset getPresetByShortName(String shortName) {
    // Exact, case-sensitive match over all constants. Short names are unique, so declaration order
    // does not change the answer here. For example, "X" gives EXTREME and "Es30U" gives
    // ES_30_UNLIMITED, while "x" or null throws.
    for (Preset preset : values()) {
      if (preset.shortName.equals(shortName)) {
        return preset;
      }
    }
    throw new IllegalArgumentException("No preset with short name " + shortName);
  }
}
