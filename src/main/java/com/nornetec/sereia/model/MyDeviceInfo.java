/*
 * Plain holder of what the running device reports about itself. The device list service matches
 * its manufacturer and model, ignoring case, against the list, and when nothing matches it builds
 * a device from these fields, naming it "manufacturer model".
 */
package com.nornetec.sereia.model;

/**
 * What the running device tells about itself, to find it in the device list.
 */
public final class MyDeviceInfo {

  private final String brand;
  private final String model;
  private final String device;
  private final String manufacturer;
  private final String cpuModel;
  private final Dimension display;
  private final String osVersion;

  /**
   * No null checks: manufacturer and model are the receivers of equalsIgnoreCase in the service's
   * search, so both must be non-null there.
   */
  public MyDeviceInfo(String brand, String model, String device, String manufacturer, String cpuModel,
                      Dimension display, String osVersion) {
    this.brand = brand;
    this.model = model;
    this.device = device;
    this.manufacturer = manufacturer;
    this.cpuModel = cpuModel;
    this.display = display;
    this.osVersion = osVersion;
  }

  public String getBrand() {
    return brand;
  }

  public String getModel() {
    return model;
  }

  public String getDevice() {
    return device;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public String getCpuModel() {
    return cpuModel;
  }

  public Dimension getDisplay() {
    return display;
  }

  public String getOsVersion() {
    return osVersion;
  }
}
