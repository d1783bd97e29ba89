/*
 * Contract of the device list: refreshDeviceList reloads, the String lookups answer pages with
 * JSON, and getMyDeviceObject serves Java callers with the matched device. All lookups work on the
 * last loaded list; the shown implementation loads it on the first lookup.
 */
package com.nornetec.sereia.service;

import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.sereia.model.DeviceJson;

/**
 * The list of devices with their scores, and this device in it. The String methods return JSON
 * for the pages.
 */
public interface DeviceListService {

  /**
   * Reads the list again from the data provider.
   *
   * @throws RuntimeException if neither the current nor the bundled list can be read
   */
  void refreshDeviceList();

  /**
   * In DeviceListServiceImpl this is true once a refresh has stored a list, and asking never
   * starts a read.
   */
  boolean isDeviceListLoaded();

  /**
   * The device as a JSON object, or JSON null if the list has no device with that id.
   */
  String getDeviceById(int id);

  /**
   * The devices that pass the filters, as a JSON array of at most amount devices, each with only
   * its results of the test (all of them for UNKNOWN) and of the OS version (all of them for "").
   * Devices without such results are left out unless the test is UNKNOWN. The text filter matches
   * a part of the name, any case; the OS filter keeps the named systems, blank names ignored.
   * Sort "name" sorts by name, anything else by the overall score of the first kept result, the
   * best first; reverse turns the order round. The list's own order breaks ties.
   */
  String filterDeviceList(TestAndPresetType test, int amount, String textFilter, String sort, boolean sortReverse,
                          String[] osFilter, String osVersionFilter);

  /**
   * This device as a JSON object: see {@link #getMyDeviceObject()}.
   */
  String getMyDevice();

  /**
   * This device: the list's device of the same manufacturer and model, or else one made of what
   * the device tells, with no results. Never null.
   */
  DeviceJson getMyDeviceObject();
}
