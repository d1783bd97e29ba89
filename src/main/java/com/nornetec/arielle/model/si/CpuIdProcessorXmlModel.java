/*
 * Wraps a processor element: scalar fields are read from child text on each call, while core
 * children are wrapped once at construction into an immutable list.
 */
package com.nornetec.arielle.model.si;

import static com.nornetec.arielle.model.si.XmlModels.text;

import com.google.common.collect.ImmutableList;

import org.w3c.dom.Element;

/**
 * A processor package with its core children.
 */
public final class CpuIdProcessorXmlModel {

  private final Element processor;
  private final ImmutableList<CoreXmlModel> cores;

  CpuIdProcessorXmlModel(Element processor) {
    // The element is kept so the text getters can query it lazily.
    this.processor = processor;
    ImmutableList.Builder<CoreXmlModel> builder = ImmutableList.builder();
    for (Element core : XmlModels.children(processor, "core")) {
      builder.add(new CoreXmlModel(core));
    }
    cores = builder.build();
  }

  public String getProcessorSpecification() {
    return text(processor, "processor_specification");
  }

  public String getStockClockFrequency() {
    return text(processor, "stock_clock_frequency");
  }

  /**
   * Reported as text from core_count, independent of how many core children getCores holds.
   */
  public String getCoreCount() {
    return text(processor, "core_count");
  }

  public String getProcessorPackage() {
    return text(processor, "processor_package");
  }

  public ImmutableList<CoreXmlModel> getCores() {
    return cores;
  }
}
