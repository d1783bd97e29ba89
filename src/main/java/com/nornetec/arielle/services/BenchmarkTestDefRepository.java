package com.nornetec.arielle.services;

import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.structure.WorkloadSetTemplate;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.DlcDefinition;
import com.google.common.collect.ImmutableList;

/**
 * Looks up benchmark test definitions, DLC definitions and preset or workload set templates by
 * BenchmarkTestKey.
 */
public interface BenchmarkTestDefRepository {

  BenchmarkTest get(BenchmarkTestKey key);

  ImmutableList<DlcDefinition> findDlcDefinitions(
      BenchmarkTestKey benchmarkTestKey);

  PresetTemplate findPresetRuns(BenchmarkTestKey benchmarkTestKey);

  ImmutableList<WorkloadSetTemplate> findWorkloadSetRuns(
      BenchmarkTestKey benchmarkTestKey);
}
