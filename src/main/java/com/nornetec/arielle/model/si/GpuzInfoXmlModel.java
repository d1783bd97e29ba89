/*
 * Builds an immutable list of card wrappers from the gpu children at construction; getFirstGpu
 * simply indexes that list.
 */
package com.nornetec.arielle.model.si;

import com.google.common.collect.ImmutableList;

import org.w3c.dom.Element;

/**
 * The graphics cards: gpu children.
 */
public final class GpuzInfoXmlModel {

  private final ImmutableList<GpuXmlModel> gpus;

  GpuzInfoXmlModel(Element gpuzInfo) {
    ImmutableList.Builder<GpuXmlModel> builder = ImmutableList.builder();
    for (Element gpu : XmlModels.children(gpuzInfo, "gpu")) {
      builder.add(new GpuXmlModel(gpu));
    }
    gpus = builder.build();
  }

  public ImmutableList<GpuXmlModel> getGpus() {
    return gpus;
  }

  /**
   * @throws IndexOutOfBoundsException if there is no card
   */
  public GpuXmlModel getFirstGpu() {
    // There is no fallback for an empty list, so callers that may have no cards must check getGpus
    // first.
    return gpus.get(0);
  }
}
