/*
 * Wraps the cpuid_info element, building wrappers for its children once at construction: a list of
 * processors, a motherboard, an SPD module list and a memory view. The processor and module lists
 * are immutable snapshots, while the leaf getters read text from the live DOM on each call.
 */
package com.nornetec.arielle.model.si;

import static com.nornetec.arielle.model.si.XmlModels.child;
import static com.nornetec.arielle.model.si.XmlModels.text;

import com.google.common.collect.ImmutableList;

import org.w3c.dom.Element;

/**
 * The processor, motherboard and memory info: processor, motherboard, spd_info and memory children.
 */
public final class CpuIdInfoXmlModel {

  private final ImmutableList<CpuIdProcessorXmlModel> processors;
  private final CpuIdMotherboardXmlModel motherboard;
  private final SpdInfo spdInfo;
  private final Memory memory;

  CpuIdInfoXmlModel(Element cpuIdInfo) {
    ImmutableList.Builder<CpuIdProcessorXmlModel> builder = ImmutableList.builder();
    // Every processor child is wrapped now, so elements added to the DOM later won't appear in
    // getProcessors.
    for (Element processor : XmlModels.children(cpuIdInfo, "processor")) {
      builder.add(new CpuIdProcessorXmlModel(processor));
    }
    processors = builder.build();
    // Each wrapper is built from whatever child returns; no presence check is made here, so a
    // missing element reaches the wrapper unchanged.
    motherboard = new CpuIdMotherboardXmlModel(child(cpuIdInfo, "motherboard"));
    spdInfo = new SpdInfo(child(cpuIdInfo, "spd_info"));
    memory = new Memory(child(cpuIdInfo, "memory"));
  }

  public ImmutableList<CpuIdProcessorXmlModel> getProcessors() {
    return processors;
  }

  /**
   * The first processor.
   *
   * @throws IndexOutOfBoundsException if there is none
   */
  public CpuIdProcessorXmlModel getFirstProcessor() {
    return processors.get(0);
  }

  public CpuIdMotherboardXmlModel getMotherboard() {
    return motherboard;
  }

  public SpdInfo getSpdInfo() {
    return spdInfo;
  }

  public Memory getMemory() {
    return memory;
  }

  /**
   * Snapshot list of wrappers for the spd_module children, built once when the enclosing info is
   * constructed.
   */
  public static final class SpdInfo {
    private final ImmutableList<CpuIdSpdModuleXmlModel> spdModules;

    SpdInfo(Element spdInfo) {
      ImmutableList.Builder<CpuIdSpdModuleXmlModel> builder = ImmutableList.builder();
      for (Element module : XmlModels.children(spdInfo, "spd_module")) {
        builder.add(new CpuIdSpdModuleXmlModel(module));
      }
      spdModules = builder.build();
    }

    public ImmutableList<CpuIdSpdModuleXmlModel> getSpdModules() {
      return spdModules;
    }
  }

  /**
   * The memory timings, as text.
   */
  public static final class Memory {
    /**
     * Keeps the element itself, so each timing getter reads the current text of its named child on
     * every call.
     */
    private final Element memory;

    Memory(Element memory) {
      this.memory = memory;
    }

    public String getCasLatency() {
      return text(memory, "cas_latency");
    }

    public String getRasToCasDelay() {
      return text(memory, "ras_to_cas_delay");
    }

    public String getRasPrecharge() {
      return text(memory, "ras_precharge");
    }

    public String getTras() {
      return text(memory, "tras");
    }

    public String getCommandRate() {
      return text(memory, "command_rate");
    }

    public String getClockFrequency() {
      return text(memory, "clock_frequency");
    }
  }
}
