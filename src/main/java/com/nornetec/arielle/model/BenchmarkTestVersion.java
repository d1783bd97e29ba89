/*
 * Immutable pairing of a test and preset with a version. It defines no equals, so two instances
 * with the same test and version compare by identity.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * A test at one version.
 */
public final class BenchmarkTestVersion {

  private final TestAndPresetType testAndPresetType;
  private final Version version;

  public BenchmarkTestVersion(TestAndPresetType testAndPresetType, Version version) {
    this.testAndPresetType = testAndPresetType;
    this.version = version;
  }

  public TestAndPresetType getTestAndPresetType() {
    return testAndPresetType;
  }

  public Version getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return testAndPresetType + " " + version;
  }
}
