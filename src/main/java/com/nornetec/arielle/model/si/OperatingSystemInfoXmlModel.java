/*
 * Wraps the operating_system_info element; each getter returns the text of its named child every
 * time it is called.
 */
package com.nornetec.arielle.model.si;

import static com.nornetec.arielle.model.si.XmlModels.text;

import org.w3c.dom.Element;

public final class OperatingSystemInfoXmlModel {

  private final Element operatingSystemInfo;

  OperatingSystemInfoXmlModel(Element operatingSystemInfo) {
    this.operatingSystemInfo = operatingSystemInfo;
  }

  public String getName() {
    return text(operatingSystemInfo, "name");
  }

  public String getWindowsEnvironment() {
    return text(operatingSystemInfo, "windows_environment");
  }

  /**
   * Desktop size comes as text, so callers parse width and height themselves.
   */
  public String getDesktopWidth() {
    return text(operatingSystemInfo, "desktop_width");
  }

  public String getDesktopHeight() {
    return text(operatingSystemInfo, "desktop_height");
  }
}
