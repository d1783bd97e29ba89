/*
 * Turns the install-service transitions into the product's DLC states, listener hooks and a cached
 * JSON view. The constructor loads the DLC definitions for the product version from the classpath,
 * builds the initial states and notifies the listener. Each transition reaches the inner listener,
 * which first updates the model under this object's lock and then fires the matching listener
 * hooks. Mutating methods clear the cached JSON, so the next read serializes the model again. A
 * per-DLC history of working states lets callers look up the command last run on a DLC.
 */
package com.nornetec.booga.productstate;

import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.DlcDefinition;
import com.nornetec.arielle.productdb.DlcProvidedBenchmarkTest;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.chops.clientmodel.ChopsStateListener;
import com.nornetec.chops.clientmodel.ChopsTransition;
import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductStateService {

  private static final Logger log = LoggerFactory.getLogger(ProductStateService.class);
  private final ChopsStateListener chopsListener = new ChopsListener();
  private final ProductState productState = new ProductState();
  private final ProductStateListener productStateListener;
  private final ImmutableList<DlcDefinition> dlcDefinitions;
  private final ProductVersionKey productVersionKey;
  /**
   * Per DLC key, the working install states seen since that DLC last started working, oldest
   * first; getPreviousCommand reads it.
   */
  private final HashMap<ChopsDlcToProductBindingKey, ArrayList<InstallState>> previousWorkingStates = new HashMap<>();
  private String cachedProductStateJson;
  /**
   * Static, so each construction overwrites it for all instances, and the static
   * buildDlcInstallStates reads whatever value was set last.
   */
  private static ImmutableList<BenchmarkTestFamily> ignoredTests;


  public ProductStateService(
          ProductStateListener productStateListener,
          ProductVersionKey productVersionKey,
          ImmutableList<BenchmarkTestFamily> newIgnoredTests
  ) {
    this.productStateListener = productStateListener;
    this.productVersionKey = productVersionKey;
    ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository();
    // Runs after productVersionKey is assigned, because getProductVersionKey reads that field.
    dlcDefinitions = repository.findDlcDefinitions(getProductVersionKey());
    // Must be set before buildDlcInstallStates below, which reads it to drop ignored DLCs.
    ignoredTests = newIgnoredTests;
    productState.setDlcInstallStates(buildDlcInstallStates(this.dlcDefinitions));
    productStateListener.onModelChange();
  }

  public ProductStateService(
          ProductStateListener productStateListener,
          ProductVersionKey productVersionKey
  ) {
    this(productStateListener, productVersionKey, ImmutableList.of());
  }

  private void translateToProductStateListener(ChopsTransition transition) {
    // The model-change hook fires on every transition; each other hook fires only when its
    // condition below holds, and several can fire for one transition.
    productStateListener.onModelChange();

    if (transition.isStopIdle()) {
      productStateListener.forcePowersaveOffHook();
    }

    if (transition.isStartIdle()) {
      productStateListener.forcePowersaveOnHook();
    }

    // getTestContainingDlcs rebuilds the key list from the definitions on each call.
    if (transition.isStopWorkingOnDlcs(getTestContainingDlcs())) {
      productStateListener.onUpdateCallbackCompletedHook();
    }

    if (transition.isWorkingOnDlcs(getTestContainingDlcs())) {
      productStateListener.onUpdatingBenchmarkTestHook(transition.getProgress());
    }

    if (transition.isStopWorkOnDlc(ChopsUiConstants.DLC_DATA_KEY_DIBBS_DEVICELIST)) {
      productStateListener.onUpdateDeviceListHook();
    }
  }

  synchronized void updateToProductState(ChopsTransition transition) {
    productState.setChopsStatus(new ChopsStatus(transition.getOverallState(), transition.getProgress()));

    updatePreviousWorkingStateMap(transition);

    // The loop walks the list taken before it starts, and replaceDlcStateFor publishes a new list
    // on each pass without disturbing this iteration; the updates add up because each replacement
    // rebuilds from the latest list.
    for (DlcInstallState dlcInstallState : productState.getDlcInstallStates()) {
      ChopsDlcToProductBindingKey bindingKey = dlcInstallState.getChopsDlcToProductBindingKey();
      String error = transition.getDlcError(bindingKey);
      ImmutableSet<String> problems;

      // An empty error string means no problem; otherwise the error becomes the only known
      // problem, so problems added earlier through addKnownProblem are dropped on each transition.
      if (error.equals("")) {
        problems = ImmutableSet.of();
      } else {
        problems = ImmutableSet.of(error);
      }

      // Install state, problems and progress come from the transition, while the error field keeps
      // its previous value.
      dlcInstallState = dlcInstallState.copyWith(
              transition.getDlcInstallState(bindingKey),
              problems,
              transition.getDlcProgress(bindingKey)
      );

      productState.replaceDlcStateFor(dlcInstallState);
    }
    invalidateCachedProductStateJson();
  }

  /**
   * Runs an in-place change of the product state, such as the main screen's compatibility update,
   * under the same lock as getProductStateAsJson, and drops the cached JSON after it.
   */
  public synchronized void updateInPlace(Runnable change) {
    change.run();
    invalidateCachedProductStateJson();
  }

  private synchronized void invalidateCachedProductStateJson() {
    cachedProductStateJson = null;
  }

  private synchronized void updatePreviousWorkingStateMap(ChopsTransition transition) {
    for (Map.Entry<ChopsDlcToProductBindingKey, InstallState> e : transition.getDlcInstallStateMap().entrySet()) {
      ChopsDlcToProductBindingKey dlcBindingKey = e.getKey();
      InstallState state = e.getValue();

      // Creates the history list the first time a key appears, so every DLC named in a transition
      // gets an entry even if it never works.
      ArrayList<InstallState> list = previousWorkingStates.get(dlcBindingKey);
      if (list == null) {
        list = new ArrayList<>();
        previousWorkingStates.put(dlcBindingKey, list);
      }

      // Clearing on a start of work, before adding, keeps only the latest run; e.g. working states
      // A and B, then a new start with working state C, leaves [C].
      if (transition.isStartWorkingOnDlc(dlcBindingKey)) {
        list.clear();
      }

      if (state.isWorking()) {
        list.add(state);
      }
    }
  }

  public synchronized ChopsStateListener getChopsListener() {
    return chopsListener;
  }

  public synchronized ProductState getProductState() {
    return productState;
  }

  public synchronized String getProductStateAsJson() {
    // Reused until the next transition or in-place update invalidates it.
    if (cachedProductStateJson == null) {
      // Serializes the live model. Changes made through getProductState() outside updateInPlace do
      // not show up until something clears the cache.
      cachedProductStateJson = JsonUtil.serializeObjectToPrettyJsonString(getProductState());
    }

    return cachedProductStateJson;
  }

  public static ImmutableList<DlcInstallState> buildDlcInstallStates(ImmutableList<DlcDefinition> dlcDefinitions) {
    ImmutableList.Builder<DlcInstallState> dlcInstallStates = ImmutableList.builder();
    for (DlcDefinition dlcDefinition : dlcDefinitions) {
      boolean ignoreThisDlc = false;
      ImmutableList.Builder<BenchmarkTestState> benchmarkTestStatesForDlc = ImmutableList.builder();
      for (DlcProvidedBenchmarkTest dlcProvidedBmTest : dlcDefinition.getProvidedBenchmarkTests()) {
        BenchmarkTestState newBenchmarkState = new BenchmarkTestState(dlcProvidedBmTest);
        benchmarkTestStatesForDlc.add(newBenchmarkState);

        // One test from an ignored family drops its whole DLC; e.g. a DLC with tests of families X
        // and Y, with [Y] ignored, yields no state. A null ignored list drops nothing.
        if (ignoredTests != null && ignoredTests.contains(dlcProvidedBmTest.getBenchmarkTest().getBenchmarkTestFamily())) {
          ignoreThisDlc = true;
        }
      }
      if (!ignoreThisDlc) {
        ImmutableList<BenchmarkTestState> testStates = benchmarkTestStatesForDlc.build();
        DlcInstallState chopsDlcInstallState = new DlcInstallState(dlcDefinition, testStates);
        dlcInstallStates.add(chopsDlcInstallState);
      }
    }

    return dlcInstallStates.build();
  }

  public ProductVersionKey getProductVersionKey() {
    return productVersionKey;
  }

  public synchronized DlcCommand getPreviousCommand(ChopsDlcToProductBindingKey dlcKey) {
    // With no history for the key, or when no recorded state maps to a known command, the result
    // is INSTALL; otherwise the earliest recorded state with a known command decides.
    if (!previousWorkingStates.containsKey(dlcKey)) {
      return DlcCommand.INSTALL;
    }

    ArrayList<InstallState> workingStates = previousWorkingStates.get(dlcKey);
    for (InstallState workingState : workingStates) {
      DlcCommand correspondingCommand = workingState.getCorrespondingCommand();
      if (!correspondingCommand.isUnknown()) {
        return correspondingCommand;
      }
    }

    return DlcCommand.INSTALL;
  }

  public synchronized ImmutableList<ChopsDlcToProductBindingKey> getTestContainingDlcs() {
    ImmutableList.Builder<ChopsDlcToProductBindingKey> keys = new ImmutableList.Builder<>();
    for (DlcDefinition dlcDefinition : dlcDefinitions) {
      // Only DLCs that provide at least one benchmark test are counted, each keyed by its DLC
      // name.
      if (dlcDefinition.getProvidedBenchmarkTests().size() > 0) {
        ChopsDlcToProductBindingKey key = new ChopsDlcToProductBindingKey(dlcDefinition.getDlcName());
        keys.add(key);
      }
    }
    return keys.build();
  }


  private class ChopsListener implements ChopsStateListener {

    @Override
    public void onTransition(ChopsTransition transition) {
      // Updating the model first means the hooks see the new state; the hooks themselves run
      // without holding this object's lock, since onTransition is not synchronized.
      updateToProductState(transition);
      translateToProductStateListener(transition);
    }
  }
}
