/*
 * Immutable device record that Jackson builds through the annotated constructor, mapping each JSON
 * property by name to its parameter. Nothing is ever changed in place: with copies the eight
 * identity fields and swaps only image and results, which the device list service uses twice, once
 * to put the image path in front of the name and once to keep only the results a filter allows.
 * getResult builds a fresh list for one test without touching the stored one, so the results order
 * of the file is kept everywhere.
 */
package com.nornetec.sereia.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * A device of the device list with its results. In the list file, image is the image's file
 * name; the service hands it out with the image path in front.
 */
public final class DeviceJson {

  private final int id;
  private final String name;
  private final String manufacturer;
  private final String model;
  private final String cpuModel;
  private final Dimension display;
  private final String os;
  private final String osVersion;
  private final String image;
  /**
   * May hold several results of one test, for example from different OS versions; getResult
   * returns all of them.
   */
  private final ImmutableList<ResultJson> results;

  @JsonCreator
  public DeviceJson(@JsonProperty("id") int id,
                    @JsonProperty("name") String name,
                    @JsonProperty("manufacturer") String manufacturer,
                    @JsonProperty("model") String model,
                    @JsonProperty("cpuModel") String cpuModel,
                    @JsonProperty("display") Dimension display,
                    @JsonProperty("os") String os,
                    @JsonProperty("osVersion") String osVersion,
                    @JsonProperty("image") String image,
                    @JsonProperty("results") ImmutableList<ResultJson> results) {
    this.id = id;
    this.name = name;
    this.manufacturer = manufacturer;
    this.model = model;
    this.cpuModel = cpuModel;
    this.display = display;
    this.os = os;
    this.osVersion = osVersion;
    this.image = image;
    this.results = results;
  }

  /**
   * The same device with another image and other results.
   */
  public DeviceJson with(String otherImage, ImmutableList<ResultJson> otherResults) {
    // The id stays the same, so a copy is still found by getDeviceById-style id lookups and
    // matched by manufacturer and model.
    return new DeviceJson(id, name, manufacturer, model, cpuModel, display, os, osVersion, otherImage, otherResults);
  }

  /**
   * The device's results of the test, in list order; empty if it has none.
   */
  public ImmutableList<ResultJson> getResult(TestAndPresetType test) {
    ImmutableList.Builder<ResultJson> ofTest = ImmutableList.builder();
    for (ResultJson result : results) {
      // Compared with ==, so only the very same constant matches; a result whose type is another
      // constant, UNKNOWN included, is skipped.
      if (result.getTestAndPresetType() == test) {
        ofTest.add(result);
      }
    }
    // A new list each call, so callers may keep it while the stored results stay untouched.
    return ofTest.build();
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public String getModel() {
    return model;
  }

  public String getCpuModel() {
    return cpuModel;
  }

  public Dimension getDisplay() {
    return display;
  }

  public String getOs() {
    return os;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public String getImage() {
    return image;
  }

  public ImmutableList<ResultJson> getResults() {
    return results;
  }
}
