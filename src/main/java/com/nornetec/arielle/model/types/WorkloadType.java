/*
 * Enumerates the workloads, each from a family, a part string and a preset, with the name built
 * from those three on every call. findByName is the reverse lookup. It builds and compares the
 * name of each constant in declaration order and returns the first match. Each constant matches
 * the like-named WorkloadSetTypeEnum constant in all three values, so a workload and its
 * one-workload set build the same name. Editing one list without the other breaks that pairing.
 * Event relies on findByName when it reads its text form.
 */
package com.nornetec.arielle.model.types;

import static com.nornetec.arielle.model.types.BenchmarkTestFamily.FARANDOLE;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.ICE_STORM;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.ICE_STORM_ULTRA;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PCMA_WORK;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.SLING_SHOT;
import static com.nornetec.arielle.model.types.Preset.CUSTOM;
import static com.nornetec.arielle.model.types.Preset.DEFAULT;
import static com.nornetec.arielle.model.types.Preset.ES_30;
import static com.nornetec.arielle.model.types.Preset.ES_30_HDR;
import static com.nornetec.arielle.model.types.Preset.ES_30_HDR_UNLIMITED;
import static com.nornetec.arielle.model.types.Preset.ES_30_UNLIMITED;
import static com.nornetec.arielle.model.types.Preset.ES_31;
import static com.nornetec.arielle.model.types.Preset.ES_31_HDR;
import static com.nornetec.arielle.model.types.Preset.ES_31_HDR_UNLIMITED;
import static com.nornetec.arielle.model.types.Preset.ES_31_UNLIMITED;
import static com.nornetec.arielle.model.types.Preset.EXTREME;
import static com.nornetec.arielle.model.types.Preset.PERFORMANCE;
import static com.nornetec.arielle.model.types.Preset.UNLIMITED;

/**
 * A workload: one part of a test run with one preset. The constant name is
 * FAMILY_PART_PRESET, and the name is the family's camel-case name, the part and the preset short
 * name, e.g. ICE_STORM_GT1_EXTREME is IceStormGt1X.
 */
public enum WorkloadType {
  /**
   * ICE_STORM: four parts times four presets; the order and values match the ICE_STORM block of
   * WorkloadSetTypeEnum.
   */
  ICE_STORM_DEMO_CUSTOM(ICE_STORM, "Demo", CUSTOM),
  ICE_STORM_DEMO_PERFORMANCE(ICE_STORM, "Demo", PERFORMANCE),
  ICE_STORM_DEMO_EXTREME(ICE_STORM, "Demo", EXTREME),
  ICE_STORM_DEMO_UNLIMITED(ICE_STORM, "Demo", UNLIMITED),
  ICE_STORM_GT1_CUSTOM(ICE_STORM, "Gt1", CUSTOM),
  ICE_STORM_GT1_PERFORMANCE(ICE_STORM, "Gt1", PERFORMANCE),
  ICE_STORM_GT1_EXTREME(ICE_STORM, "Gt1", EXTREME),
  ICE_STORM_GT1_UNLIMITED(ICE_STORM, "Gt1", UNLIMITED),
  ICE_STORM_GT2_CUSTOM(ICE_STORM, "Gt2", CUSTOM),
  ICE_STORM_GT2_PERFORMANCE(ICE_STORM, "Gt2", PERFORMANCE),
  ICE_STORM_GT2_EXTREME(ICE_STORM, "Gt2", EXTREME),
  ICE_STORM_GT2_UNLIMITED(ICE_STORM, "Gt2", UNLIMITED),
  ICE_STORM_PHYSICS_CUSTOM(ICE_STORM, "Physics", CUSTOM),
  ICE_STORM_PHYSICS_PERFORMANCE(ICE_STORM, "Physics", PERFORMANCE),
  ICE_STORM_PHYSICS_EXTREME(ICE_STORM, "Physics", EXTREME),
  ICE_STORM_PHYSICS_UNLIMITED(ICE_STORM, "Physics", UNLIMITED),

  /**
   * ICE_STORM_ULTRA: PERFORMANCE only, one workload per part.
   */
  ICE_STORM_ULTRA_DEMO_PERFORMANCE(ICE_STORM_ULTRA, "Demo", PERFORMANCE),
  ICE_STORM_ULTRA_GT1_PERFORMANCE(ICE_STORM_ULTRA, "Gt1", PERFORMANCE),
  ICE_STORM_ULTRA_GT2_PERFORMANCE(ICE_STORM_ULTRA, "Gt2", PERFORMANCE),
  ICE_STORM_ULTRA_PHYSICS_PERFORMANCE(ICE_STORM_ULTRA, "Physics", PERFORMANCE),

  /**
   * SLING_SHOT: each part with CUSTOM and the eight ES presets, nine per part.
   */
  SLING_SHOT_DEMO_CUSTOM(SLING_SHOT, "Demo", CUSTOM),
  SLING_SHOT_DEMO_ES_30(SLING_SHOT, "Demo", ES_30),
  SLING_SHOT_DEMO_ES_30_UNLIMITED(SLING_SHOT, "Demo", ES_30_UNLIMITED),
  SLING_SHOT_DEMO_ES_31(SLING_SHOT, "Demo", ES_31),
  SLING_SHOT_DEMO_ES_31_UNLIMITED(SLING_SHOT, "Demo", ES_31_UNLIMITED),
  SLING_SHOT_DEMO_ES_30_HDR(SLING_SHOT, "Demo", ES_30_HDR),
  SLING_SHOT_DEMO_ES_30_HDR_UNLIMITED(SLING_SHOT, "Demo", ES_30_HDR_UNLIMITED),
  SLING_SHOT_DEMO_ES_31_HDR(SLING_SHOT, "Demo", ES_31_HDR),
  SLING_SHOT_DEMO_ES_31_HDR_UNLIMITED(SLING_SHOT, "Demo", ES_31_HDR_UNLIMITED),
  SLING_SHOT_GT1_CUSTOM(SLING_SHOT, "Gt1", CUSTOM),
  SLING_SHOT_GT1_ES_30(SLING_SHOT, "Gt1", ES_30),
  SLING_SHOT_GT1_ES_30_UNLIMITED(SLING_SHOT, "Gt1", ES_30_UNLIMITED),
  SLING_SHOT_GT1_ES_31(SLING_SHOT, "Gt1", ES_31),
  SLING_SHOT_GT1_ES_31_UNLIMITED(SLING_SHOT, "Gt1", ES_31_UNLIMITED),
  SLING_SHOT_GT1_ES_30_HDR(SLING_SHOT, "Gt1", ES_30_HDR),
  SLING_SHOT_GT1_ES_30_HDR_UNLIMITED(SLING_SHOT, "Gt1", ES_30_HDR_UNLIMITED),
  SLING_SHOT_GT1_ES_31_HDR(SLING_SHOT, "Gt1", ES_31_HDR),
  SLING_SHOT_GT1_ES_31_HDR_UNLIMITED(SLING_SHOT, "Gt1", ES_31_HDR_UNLIMITED),
  SLING_SHOT_GT2_CUSTOM(SLING_SHOT, "Gt2", CUSTOM),
  SLING_SHOT_GT2_ES_30(SLING_SHOT, "Gt2", ES_30),
  SLING_SHOT_GT2_ES_30_UNLIMITED(SLING_SHOT, "Gt2", ES_30_UNLIMITED),
  SLING_SHOT_GT2_ES_31(SLING_SHOT, "Gt2", ES_31),
  SLING_SHOT_GT2_ES_31_UNLIMITED(SLING_SHOT, "Gt2", ES_31_UNLIMITED),
  SLING_SHOT_GT2_ES_30_HDR(SLING_SHOT, "Gt2", ES_30_HDR),
  SLING_SHOT_GT2_ES_30_HDR_UNLIMITED(SLING_SHOT, "Gt2", ES_30_HDR_UNLIMITED),
  SLING_SHOT_GT2_ES_31_HDR(SLING_SHOT, "Gt2", ES_31_HDR),
  SLING_SHOT_GT2_ES_31_HDR_UNLIMITED(SLING_SHOT, "Gt2", ES_31_HDR_UNLIMITED),
  SLING_SHOT_PHYSICS_CUSTOM(SLING_SHOT, "Physics", CUSTOM),
  SLING_SHOT_PHYSICS_ES_30(SLING_SHOT, "Physics", ES_30),
  SLING_SHOT_PHYSICS_ES_30_UNLIMITED(SLING_SHOT, "Physics", ES_30_UNLIMITED),
  SLING_SHOT_PHYSICS_ES_31(SLING_SHOT, "Physics", ES_31),
  SLING_SHOT_PHYSICS_ES_31_UNLIMITED(SLING_SHOT, "Physics", ES_31_UNLIMITED),
  SLING_SHOT_PHYSICS_ES_30_HDR(SLING_SHOT, "Physics", ES_30_HDR),
  SLING_SHOT_PHYSICS_ES_30_HDR_UNLIMITED(SLING_SHOT, "Physics", ES_30_HDR_UNLIMITED),
  SLING_SHOT_PHYSICS_ES_31_HDR(SLING_SHOT, "Physics", ES_31_HDR),
  SLING_SHOT_PHYSICS_ES_31_HDR_UNLIMITED(SLING_SHOT, "Physics", ES_31_HDR_UNLIMITED),

  /**
   * The part names the variant as given, and both workloads use only CUSTOM.
   */
  FARANDOLE_OPENGL_ES_30_CUSTOM(FARANDOLE, "OpenGlEs30", CUSTOM),
  FARANDOLE_VULKAN_CUSTOM(FARANDOLE, "Vulkan", CUSTOM),

  /**
   * The constant names carry neither family constant nor preset, so the built name is not readable
   * from the constant name.
   */
  PCMA_STORAGE(PCMA_WORK, "Storage", DEFAULT),
  PCMA_WEB_BROWSING(PCMA_WORK, "WebBrowsing", DEFAULT),
  PCMA_VIDEO_PLAYBACK(PCMA_WORK, "VideoPlayback", DEFAULT),
  PCMA_WRITING(PCMA_WORK, "Writing", DEFAULT),
  PCMA_PHOTO_EDITING(PCMA_WORK, "PhotoEditing", DEFAULT);

  private final BenchmarkTestFamily benchmarkTestFamily;
  /**
   * Pasted verbatim between the family's camel-case name and the preset short name; a change here
   * changes every name lookups compare against.
   */
  private final String part;
  private final Preset preset;

  WorkloadType(BenchmarkTestFamily benchmarkTestFamily, String part, Preset preset) {
    this.benchmarkTestFamily = benchmarkTestFamily;
    this.part = part;
    this.preset = preset;
  }

  public Preset getPreset() {
    return preset;
  }

  public String getName() {
    // Not cached, so findByName rebuilds each constant's name per lookup; ICE_STORM_GT1_EXTREME
    // gives IceStormGt1X.
    return benchmarkTestFamily.getCamelCaseName() + part + preset.getShortName();
  }

  /**
   * Returns null for a name no workload type has.
   */
  public static WorkloadType findByName(String name) {
    // values() returns a fresh array copy on each call, and a name is built for each constant, so
    // every lookup allocates and runs in time linear in the constant count.
    for (WorkloadType type : values()) {
      // Compares case-sensitively, with the receiver always a built name, so a null argument
      // matches nothing and falls through to null.
      if (type.getName().equals(name)) {
        return type;
      }
    }
    return null;
  }
}
