/*
 * Power source kinds, each flagged as plugged or not; only AC, USB and WIRELESS are plugged, so
 * isPlugged treats UNKNOWN like BATTERY.
 */
package com.nornetec.arielle.model.systeminfo;

/**
 * What powers the device.
 */
public enum PowerSourceType {
  UNKNOWN(false),
  BATTERY(false),
  AC(true),
  USB(true),
  WIRELESS(true);

  private final boolean plugged;

  PowerSourceType(boolean plugged) {
    this.plugged = plugged;
  }

  public boolean isPlugged() {
    return plugged;
  }

  /**
   * Maps Android's BatteryManager.EXTRA_PLUGGED value: 0 battery, 1 AC, 2 USB, 4 wireless; -1 (no
   * value) and anything else give UNKNOWN.
   */
  public static PowerSourceType fromAndroidPluggedId(int pluggedId) {
    // A value such as 3 is not listed and maps to UNKNOWN, not to a combination of AC and USB.
    switch (pluggedId) {
      case 0:
        return BATTERY;
      case 1:
        return AC;
      case 2:
        return USB;
      case 4:
        return WIRELESS;
      default:
        return UNKNOWN;
    }
  }
}
