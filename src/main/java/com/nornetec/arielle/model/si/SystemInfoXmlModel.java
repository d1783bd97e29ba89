/*
 * Root of the system info model: from the root element it reads the version attribute and builds
 * each section wrapper once, eagerly, in the constructor. Section wrappers keep their elements, so
 * most leaf values are read later on demand, while the system drive name is read at once.
 */
package com.nornetec.arielle.model.si;

import static com.nornetec.arielle.model.si.XmlModels.child;
import static com.nornetec.arielle.model.si.XmlModels.text;

import com.nornetec.arielle.model.Version;

import org.w3c.dom.Element;

/**
 * The desktop system info of a result package (SI.xml): root system_info with attribute version
 * and children gpuz_info, cpuid_info, operating_system_info and system_drive.
 */
public final class SystemInfoXmlModel {

  private final Version version;
  private final GpuzInfoXmlModel gpuZInfo;
  private final CpuIdInfoXmlModel cpuIdInfo;
  private final OperatingSystemInfoXmlModel operatingSystemInfo;
  private final SystemDrive systemDrive;

  public SystemInfoXmlModel(Element systemInfo) {
    String versionText = systemInfo.getAttribute("version");
    // isValid guards the Version constructor, so text that isn't a dotted number leaves the field
    // null instead of throwing, and isValid() then reports false.
    version = Version.isValid(versionText) ? new Version(versionText) : null;
    gpuZInfo = new GpuzInfoXmlModel(child(systemInfo, "gpuz_info"));
    cpuIdInfo = new CpuIdInfoXmlModel(child(systemInfo, "cpuid_info"));
    operatingSystemInfo = new OperatingSystemInfoXmlModel(child(systemInfo, "operating_system_info"));
    // Unlike the other sections, the drive name is copied out now, so SystemDrive holds a plain
    // string.
    systemDrive = new SystemDrive(text(child(systemInfo, "system_drive"), "name"));
  }

  /**
   * True if the file states a valid version.
   */
  public boolean isValid() {
    return version != null;
  }

  /**
   * Null unless valid.
   */
  public Version getVersion() {
    return version;
  }

  public GpuzInfoXmlModel getGpuZInfo() {
    return gpuZInfo;
  }

  public CpuIdInfoXmlModel getCpuIdInfo() {
    return cpuIdInfo;
  }

  public OperatingSystemInfoXmlModel getOperatingSystemInfo() {
    return operatingSystemInfo;
  }

  public SystemDrive getSystemDrive() {
    return systemDrive;
  }

  public static final class SystemDrive {
    private final String name;

    SystemDrive(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }
}
