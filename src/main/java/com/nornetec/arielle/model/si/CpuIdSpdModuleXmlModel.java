/*
 * Wraps one spd_module element; every getter returns the raw text of a named child, leaving
 * parsing of sizes, codes and rates to callers.
 */
package com.nornetec.arielle.model.si;

import static com.nornetec.arielle.model.si.XmlModels.text;

import org.w3c.dom.Element;

/**
 * A memory module: size in MB, type code 1 to 9, frequencies in MHz and rate in MB/s, as text.
 */
public final class CpuIdSpdModuleXmlModel {

  private final Element module;

  CpuIdSpdModuleXmlModel(Element module) {
    this.module = module;
  }

  public String getModuleSize() {
    return text(module, "module_size");
  }

  public String getModuleType() {
    // Returned as the raw code text; no mapping to a name is done here.
    return text(module, "module_type");
  }

  public String getManufacturer() {
    return text(module, "manufacturer");
  }

  public String getMarketingFrequency() {
    return text(module, "marketing_frequency");
  }

  public String getMaxTransferRate() {
    return text(module, "max_transfer_rate");
  }
}
