/*
 * Thin wrapper over the motherboard element whose two getters read the vendor and model child
 * texts on each call.
 */
package com.nornetec.arielle.model.si;

import org.w3c.dom.Element;

public final class CpuIdMotherboardXmlModel {

  private final Element motherboard;

  CpuIdMotherboardXmlModel(Element motherboard) {
    this.motherboard = motherboard;
  }

  public String getMainboardVendor() {
    return XmlModels.text(motherboard, "mainboard_vendor");
  }

  public String getMainboardModel() {
    return XmlModels.text(motherboard, "mainboard_model");
  }
}
