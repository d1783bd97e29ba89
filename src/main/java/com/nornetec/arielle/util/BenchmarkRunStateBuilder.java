/*
 * Prepares a run state in place, in three steps that the caller invokes separately.
 * addDefaultWorkloadSets derives sets from the explicitly selected tests by scanning every
 * WorkloadSetTypeEnum constant. complementBenchmarkRunState calls it only when the run has no sets
 * at all, gives each empty set one workload looked up by the set's name, and writes name and
 * result-type settings onto every workload. addUuidsToBenchmarkRunState stamps the run with an ID.
 * Each later step reads what the earlier ones added to the same state object.
 */
package com.nornetec.arielle.util;

import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.productdb.BenchmarkTestDefRepository;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills in a run state before it is run: the workload sets of its tests, their workloads and the
 * settings the workloads read. A test's sets are the workload sets of its family and preset, in
 * their order, each holding the workload of the same name; the demo set runs only when asked.
 */
public final class BenchmarkRunStateBuilder {

  private static final Logger log = LoggerFactory.getLogger(BenchmarkRunStateBuilder.class);

  private BenchmarkRunStateBuilder() {
  }

  /**
   * Adds the sets of the run's explicit tests that it does not have yet; if the run names selected
   * sets, only those. The run's selected sets are then the sets it has.
   */
  public static void addDefaultWorkloadSets(BenchmarkRunState state, BenchmarkTestDefRepository repository,
                                            boolean runDemo) {
    // Read once before the loop, so sets added below never widen this filter. An empty selection
    // means no filter at all, not "no sets".
    ImmutableSet<WorkloadSetType> selected = state.getSelectedWorkloadSetTypes();
    for (BenchmarkTestInfoItem item : state.getBenchmarkTestInfoItems()) {
      // Items that are in the run but not explicitly selected contribute no sets.
      if (!item.isExplicitlySelectedToRun()) {
        continue;
      }
      TestAndPresetType test = item.getTestAndPresetType();
      // Scans every enum constant, so new sets are added in enum declaration order, and a test
      // that matches several constants gets all of them.
      for (WorkloadSetTypeEnum type : WorkloadSetTypeEnum.values()) {
        // Family and preset must both match by identity. A constant whose name contains _DEMO_
        // passes only when runDemo is true. findSet keeps a type that is already present from
        // being added twice, for example when two items share family and preset.
        if (type.getBenchmarkTestFamily() == test.getBenchmarkTestFamily() && type.getPreset() == test.getPreset()
            && (runDemo || !type.name().contains("_DEMO_"))
            && (selected.isEmpty() || selected.contains(type)) && findSet(state, type) == null) {
          state.addSet(new WorkloadSet(type, state));
        }
      }
    }
    // Rebuilt from every set the state now holds, including sets that were present before this
    // call. Afterwards the selection equals the set list exactly, even if it was empty before.
    ImmutableSet.Builder<WorkloadSetType> sets = ImmutableSet.builder();
    for (WorkloadSet set : state.getSets()) {
      sets.add(set.getType());
    }
    state.setSelectedWorkloadSetTypes(sets.build());
  }

  /**
   * Linear search by identity of the type; returns null when the state has no set of that type.
   */
  private static WorkloadSet findSet(BenchmarkRunState state, WorkloadSetType type) {
    for (WorkloadSet set : state.getSets()) {
      if (set.getType() == type) {
        return set;
      }
    }
    return null;
  }

  /**
   * Adds the default sets if the run has none, each set's workload if it has none, and to each
   * workload its SET_NAME and WORKLOAD_NAME and, where the test database has a result type of the
   * workload's name, its FPS_RESULT_TYPE. Running it again changes nothing.
   */
  public static void complementBenchmarkRunState(BenchmarkRunState state, BenchmarkTestDefRepository repository,
                                                 boolean runDemo, int threadCount, String workloadDataDir) {
    // Defaults are derived only for a run with no sets; a run that brings any set of its own keeps
    // exactly those sets.
    if (state.getSets().isEmpty()) {
      addDefaultWorkloadSets(state, repository, runDemo);
    }
    for (WorkloadSet set : state.getSets()) {
      // An empty set gets one workload whose type is found by the set's own name, so the set and
      // its workload share a name; a set that already has workloads is left as it is.
      if (set.getWorkloads().isEmpty()) {
        set.addWorkload(new Workload(WorkloadType.findByName(set.getType().getName()), set));
      }
      for (Workload workload : set.getWorkloads()) {
        // Both name settings are written on every call, also for workloads that were already
        // present before this method ran.
        workload.setSetting(new ConcreteSetting(SettingType.SET_NAME, set.getType().getName()));
        workload.setSetting(new ConcreteSetting(SettingType.WORKLOAD_NAME, workload.getType().getName()));
        // The lookup uses the workload type's enum constant name (name()), not its getName(). When
        // nothing matches it returns UNKNOWN, and then no FPS_RESULT_TYPE setting is written.
        ResultType fpsResultType = TestDb.findResultTypeByJavaConstantName(workload.getType().name());
        if (fpsResultType != ResultType.UNKNOWN) {
          workload.setSetting(new ConcreteSetting(SettingType.FPS_RESULT_TYPE, fpsResultType.getJavaConstantName()));
        }
      }
    }
    log.info("complemented run: {} workloads, {} threads, workload data in {}", state.getAllWorkloads().size(),
        threadCount, workloadDataDir);
  }

  /**
   * Gives the run a random BENCHMARK_RUN_ID unless it has one.
   */
  public static void addUuidsToBenchmarkRunState(BenchmarkRunState state) {
    // The check keeps an existing ID, so repeated calls leave the first one in place.
    if (state.getApplicationInfo().getInfoItem(InfoItemType.BENCHMARK_RUN_ID) == null) {
      // UUID.randomUUID gives a random version 4 UUID, written as 36 characters in 8-4-4-4-12 hex
      // groups.
      state.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.BENCHMARK_RUN_ID, UUID.randomUUID().toString()));
    }
  }
}
