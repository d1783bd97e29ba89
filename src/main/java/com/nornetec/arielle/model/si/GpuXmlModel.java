/*
 * Wraps one gpu element; each getter reads its child's text on demand, so values reflect the DOM
 * at call time and no numbers are parsed.
 */
package com.nornetec.arielle.model.si;

import static com.nornetec.arielle.model.si.XmlModels.text;

import org.w3c.dom.Element;

/**
 * A graphics card; memory size in MB and clocks in MHz, as text.
 */
public final class GpuXmlModel {

  private final Element gpu;

  GpuXmlModel(Element gpu) {
    this.gpu = gpu;
  }

  public String getCardName() {
    return text(gpu, "card_name");
  }

  public String getVendorName() {
    return text(gpu, "vendor_name");
  }

  public String getMemSize() {
    return text(gpu, "mem_size");
  }

  public String getClockGpu() {
    return text(gpu, "clock_gpu");
  }

  public String getClockMem() {
    return text(gpu, "clock_mem");
  }

  public String getDriverVer() {
    // Driver version as free text; it is not passed through Version.
    return text(gpu, "driver_ver");
  }
}
