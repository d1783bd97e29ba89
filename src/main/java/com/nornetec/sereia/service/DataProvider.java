package com.nornetec.sereia.service;

/**
 * Where the device list comes from.
 */
public interface DataProvider {

  /**
   * The current device list: a downloaded one if there is one, else the bundled one.
   */
  byte[] getData();

  /**
   * The device list bundled with the application.
   */
  byte[] getLocalData();

  /**
   * The URL prefix of the device images; a device's image name is appended to it.
   */
  String getImagePath();
}
