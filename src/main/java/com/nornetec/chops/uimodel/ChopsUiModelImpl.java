/*
 * Connects the UI's benchmark DTOs to a content client. It forwards install, update, uninstall and
 * retry requests, and turns the client's discovery, update and uninstall callbacks back into
 * per-benchmark states, progress and errors. A top-level discovery state machine lives in
 * chopsState; it changes only through transition while chopsStateLock is held, and every change is
 * sent to the FSM listeners on one background thread. The analysis result of discovery is stored
 * in the product state DTO and passed to later install, update and uninstall calls. A shared
 * counter of running discovery and update phases turns power saving off when the first phase
 * starts and back on when the last one ends.
 */
package com.nornetec.chops.uimodel;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.FormatUtil;
import com.nornetec.chops.client.ChopsClient;
import com.nornetec.chops.client.DiscoveryCallback;
import com.nornetec.chops.client.DiscoveryCallbackAdapter;
import com.nornetec.chops.client.UninstallCallback;
import com.nornetec.chops.client.UninstallCallbackAdapter;
import com.nornetec.chops.client.UpdateCallback;
import com.nornetec.chops.client.UpdateCallbackAdapter;
import com.nornetec.chops.client.impl.ChopsClientImpl;
import com.nornetec.chops.client.impl.DiscoveryResult;
import com.nornetec.chops.client.impl.LockingUtil;
import com.nornetec.chops.client.impl.UpdateInfo;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.uimodel.dto.BenchmarkDto;
import com.nornetec.chops.uimodel.dto.BenchmarkTestDto;
import com.nornetec.chops.uimodel.dto.ProductStateDto;
import com.nornetec.chops.util.ManifestUtil;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ChopsUiModelImpl implements ChopsUiModel {

    private static final Logger log = LoggerFactory.getLogger(ChopsUiModelImpl.class);
    /**
     * Benchmarks with these DLC names are installed or updated automatically when discovery finds
     * them, with no UI request. Sideloadable content is handled the same way.
     */
    private static final ImmutableList<String> AUTO_INSTALL_DLC_NAMES = ImmutableList
            .of("dibbs-devicelist", "dibbs-deviceimages");


    /**
     * Receives the model-change and power-save hooks. It comes from the config's legacy listener
     * and is called without a null check, so it must be set.
     */
    private final ChopsUiModelListener chopsUiModelListener;
    private final ChopsClient chopsClient;
    private final ProductStateDto productStateDto;
    private final ImmutableList<ChopsFsmListener> fsmListeners;
    /**
     * Set through onBenchmarkUpdated and null until then. setDlcState notifies it, but the
     * callback classes below set states directly on the DTO and do not.
     */
    private ProductStateDto.TestUpdateListener testBenchmarkListener;
    private final ChopsEnvironment chopsEnvironment;

    // counter for checking how many overlapping analyse+install phases are running, required for powersave control
    private final AtomicInteger counter = new AtomicInteger(0);
    /**
     * One thread runs every FSM listener notification, so listeners see transitions in the order
     * they were made. They never run while chopsStateLock is held.
     */
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    // FSM state. Guarded by chopsStateLock
    private final Object chopsStateLock = new Object();

    /**
     * Volatile so that readers outside the lock see the latest state. Every write happens in
     * doTransitionInternal while chopsStateLock is held.
     */
    @GuardedBy("chopsStateLock")
    private volatile ChopsState chopsState = new ChopsState();



    /**
     * Old style constructor
     *
     * @deprecated migrate to {@link ChopsUiModelImpl#ChopsUiModelImpl(ChopsServiceConfig)}
     */
    @Deprecated
    public ChopsUiModelImpl(
            ChopsUiModelListener chopsUiModelListener,
            ChopsEnvironment chopsEnvironment,
            Product product,
            Version version,
            File chopsInstallDir,
            File chopsSideloadDir,
            ImmutableMap<String, ImmutableList<BenchmarkTestDto>> overrideBenchmarkTestData) {
        // Packs the separate arguments into a config and delegates to the config constructor. This
        // class does not itself read the product, version or override test data.
        this(
                new ChopsServiceConfig()
                        .setLegacyListener(chopsUiModelListener)
                        .setEnv(chopsEnvironment)
                        .setProduct(product)
                        .setVersion(version)
                        .setInstallDir(chopsInstallDir)
                        .setSideloadDir(chopsSideloadDir)
                        .setOverrideBenchmarkTestData(overrideBenchmarkTestData)

        );
    }

    /**
     * Old style constructor
     *
     * @deprecated migrate to {@link ChopsUiModelImpl#ChopsUiModelImpl(ChopsServiceConfig)}
     */
    @Deprecated
    public ChopsUiModelImpl(ChopsUiModelListener chopsUiModelListener, ChopsServiceConfig configuration) {
        // Stores the listener in the config through setLegacyListener, then delegates to the
        // config constructor.
        this(configuration.setLegacyListener(chopsUiModelListener));
    }

    /**
     * New style constructor
     */
    public ChopsUiModelImpl(ChopsServiceConfig config) {
        this.chopsUiModelListener = config.getLegacyListener();

        // The client is created once per instance from the config. The config's timeout value is
        // always interpreted as seconds.
        chopsClient = new ChopsClientImpl(
                config.getEnv(),
                config.getChopsProductManifestKey(),
                config.getInstallDir(),
                config.getSideloadDir(),
                config.getTimeoutSeconds(), TimeUnit.SECONDS);

        productStateDto = config.getChopsUiState();
        fsmListeners = config.getFsmListeners();
        chopsEnvironment = config.getEnv();
    }



    /**
     * Builds both states from the current one by swapping in the from and to top-level states. If
     * the current state does not equal the current state moved to from, doTransitionInternal
     * throws IllegalArgumentException. For example, updateProductState asks for IDLE to
     * START_DISCOVERY, which throws while a discovery is still in START_DISCOVERY.
     */
    private void transition(ChopsTopLevelState from, ChopsTopLevelState to) {
        synchronized (chopsStateLock) {
            transition(chopsState.applyTransition(from), chopsState.applyTransition(to));
        }
    }

    /**
     * Java monitors are reentrant, so callers that already hold chopsStateLock, as the discovery
     * callbacks do, can call in without deadlock.
     */
    private final void transition(ChopsState prevState, ChopsState newState) {
        synchronized (chopsStateLock) {
            ChopsState invariantsFixedNewState;
            switch (newState.getTopLevelState()) {
                // Entering START_DISCOVERY always resets progress to 0, so a value left over from
                // an earlier discovery is not carried into the new one.
                case START_DISCOVERY:
                    invariantsFixedNewState = newState.applyProgress(0);
                    break;
                default:
                    invariantsFixedNewState = newState;
            }

            // transition to new state
            doTransitionInternal(prevState, invariantsFixedNewState);

            // some states are reset to IDLE immediately
            switch (newState.getTopLevelState()) {
                // DISCOVERY_SUCCESS and DISCOVERY_FAILED are passed through and then left at once.
                // Listeners get two events, the result and then IDLE, and the stored state ends as
                // IDLE. The previous state used here is the one just stored, so the equality check
                // passes.
                case DISCOVERY_SUCCESS:
                    doTransitionInternal(invariantsFixedNewState, newState.applyTransition(ChopsTopLevelState.IDLE));
                    break;
                case DISCOVERY_FAILED:
                    doTransitionInternal(invariantsFixedNewState, newState.applyTransition(ChopsTopLevelState.IDLE));
                    break;
            }
        }
    }

    // always synchronized via chopsStateLock
    private void doTransitionInternal(final ChopsState prevState, final ChopsState newState) {
        // Acts like a compare-and-set. The caller must pass exactly the current state as
        // prevState; otherwise nothing is stored or announced.
        if (!chopsState.equals(prevState)) {
            throw new IllegalArgumentException(
                    "Race condition detected in calling code when doing FSM transition.\n" +
                            "Check logic, possibly synchronized with chopsStateLock.\n" +
                            "Expected to be in state " + prevState + "\n" +
                            " but was in " + chopsState + "\n" +
                            " while trying to transition to\n " + newState);
        }

        chopsState = newState;
        // The notification is queued rather than run here, so listeners cannot hold up or re-enter
        // the caller's transition. A listener that throws is logged, and the remaining listeners
        // still get the event.
        callbackExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String transition = prevState.getTopLevelState() + " -> " + newState.getTopLevelState() + " full new state: " + newState;
                    log.info(transition);
                    for (ChopsFsmListener fsmListener : fsmListeners) {
                        try {
                            fsmListener.onTransition(prevState, newState);
                        } catch (Exception e) {
                            log.error("Listener " + fsmListener + " threw exception while handling " + transition, e);
                        }
                    }
                } catch (Exception e) {
                    log.error("Sending FSM events failed", e);
                }
            }
        });
    }

    public ChopsClient getChopsClient() {
        return chopsClient;
    }

    @Override
    public void install(String dlcName) {
        install(dlcName, false);
    }

    /**
     * recheckIntegrity is handed on to the client's startUpdate. The one-argument install passes
     * false and retry passes true.
     */
    public void install(String dlcName, boolean recheckIntegrity) {
        log.info("installing: {}", dlcName);
        // The name must match a benchmark in the product state, because the result is used at
        // once.
        BenchmarkDto dto = productStateDto.findBenchmarkWithDlcName(dlcName);
        dto.setLastOperation(BenchmarkDto.DlcOperation.INSTALL);
        log.info("state: {}", dto.getDlcState());
        // A benchmark that discovery marked NOT_AVAILABLE cannot be installed directly, so this
        // call only starts a new discovery. That discovery may itself be refused while locks are
        // held, and the user must ask to install again afterwards.
        if (dto.getDlcState() == BenchmarkDto.DlcState.NOT_AVAILABLE) {
            // not available yet: rerun discovery instead
            updateProductState();
        } else {
            // Installing is allowed from INSTALL_AVAILABLE or from ERROR; accepting ERROR lets
            // retry reuse this path.
            runInstallOrUpdateIf(dto, recheckIntegrity, BenchmarkDto.DlcState.INSTALLING, BenchmarkDto.DlcState.INSTALL_AVAILABLE, BenchmarkDto.DlcState.ERROR);
        }
    }

    /**
     * Gate shared by install and update. If the benchmark's current state is one of
     * requiredStates, it moves to stateOnAccept and the client starts fetching the manifests in
     * updateTo with the stored discovery result. Any other state, for example INSTALLED for an
     * install, sets ERROR with the DOWNLOAD_FAILED text and starts nothing.
     */
    private void runInstallOrUpdateIf(BenchmarkDto dto, boolean recheckIntegrity, final BenchmarkDto.DlcState stateOnAccept, BenchmarkDto.DlcState ... requiredStates ) {
        if(Arrays.asList(requiredStates).contains(dto.getDlcState())) {
            // The state is set before startUpdate, so a second request for the same benchmark made
            // in the meantime finds INSTALLING or UPDATING and is rejected.
            setDlcState(dto, stateOnAccept);
            chopsClient.startUpdate(productStateDto.getDiscoveryResult(), ManifestUtil.getKeys(dto.getUpdateTo()), new UpdateCallbackImpl(), recheckIntegrity);
        } else {
            log.warn("Ui wanted to install something that was not installable {}", dto.getDlcName());
            setDlcState(dto, BenchmarkDto.DlcState.ERROR);
            dto.setError(UpdateCallback.DownloadProblem.DOWNLOAD_FAILED.toString());
        }
    }

    /**
     * State changes made for UI requests pass through here so that the test update listener, if
     * one is registered, hears about them.
     */
    private void setDlcState(BenchmarkDto dto, BenchmarkDto.DlcState state) {
        dto.setDlcState(state);
        if (testBenchmarkListener != null) {
            testBenchmarkListener.onUpdate();
        }
    }

    @Override
    public void update(String dlcName) {
        update(dlcName, false);
    }

    public void update(String dlcName, boolean recheckIntegrity) {
        log.info("updating {}", dlcName);
        BenchmarkDto dto = productStateDto.findBenchmarkWithDlcName(dlcName);
        dto.setLastOperation(BenchmarkDto.DlcOperation.UPDATE);

        // Update accepts one more starting state than install, UPDATE_REQUIRED, and marks the
        // benchmark UPDATING instead of INSTALLING.
        runInstallOrUpdateIf(dto, recheckIntegrity, BenchmarkDto.DlcState.UPDATING, BenchmarkDto.DlcState.INSTALL_AVAILABLE, BenchmarkDto.DlcState.UPDATE_REQUIRED, BenchmarkDto.DlcState.ERROR);
    }

    @Override
    public void uninstall(String dlcName) {
        log.info("uninstalling {}", dlcName);
        BenchmarkDto dto = productStateDto.findBenchmarkWithDlcName(dlcName);
        dto.setLastOperation(BenchmarkDto.DlcOperation.UNINSTALL);
        // Only a benchmark with an installed manifest can be removed. The keys of that installed
        // manifest, not those of updateTo, are handed to the client.
        if (dto.getInstalledManifest() != null) {
            setDlcState(dto, BenchmarkDto.DlcState.UNINSTALLING);
            chopsClient.startUninstall(
                    productStateDto.getDiscoveryResult(),
                    ManifestUtil.getKeys(dto.getInstalledManifest()),
                    new UninstallCallbackImpl()
            );
        } else {
            log.warn("Ui wanted to uninstall something that was not installable {}", dto.getDlcName());
            setDlcState(dto, BenchmarkDto.DlcState.ERROR);
            dto.setError(UpdateCallback.DownloadProblem.DOWNLOAD_FAILED.toString());
        }
    }


    @Override
    public void pause(String dlcName) {
        throw new RuntimeException("Not implemented!");
    }

    @Override
    @Deprecated
    public void cancel(String dlcName) {
        cancel();
    }

    @Override
    public void cancel() {
        // Acts on the client as a whole. The dlcName overload ignores its argument and calls this
        // method.
        chopsClient.shutdown();
    }

    @Override
    public void retry(String dlcName) {
        // the last operation is taken from the requested benchmark
        BenchmarkDto retryDlc = null;
        // A benchmark in ERROR with this name is preferred; otherwise the plain lookup by name is
        // used. That benchmark's lastOperation decides what is repeated.
        for (BenchmarkDto dlc : productStateDto.getBenchmarks()) {
            if (dlc.getDlcState() == BenchmarkDto.DlcState.ERROR && dlcName.equals(dlc.getDlcName())) {
                retryDlc = dlc;
                break;
            }
        }
        if (retryDlc == null) {
            retryDlc = productStateDto.findBenchmarkWithDlcName(dlcName);
        }

        // Install and update are retried with recheckIntegrity set to true. A DISCOVERY operation,
        // which analysis or a failed discovery records, reruns discovery for everything.
        switch (retryDlc.getLastOperation()) {
            case INSTALL:
                log.info("retrying install of {}", dlcName);
                install(dlcName, true);
                break;
            case UPDATE:
                log.info("retrying update of {}", dlcName);
                update(dlcName, true);
                break;
            case UNINSTALL:
                log.info("retrying uninstall of {}", dlcName);
                uninstall(dlcName);
                break;
            case DISCOVERY:
                updateProductState();
                break;
            case NO_OPERATION:
                log.info("benchmark {} was asked to retry, but we do not know what to retry", dlcName);
                break;
        }
    }


    @Override
    public ProductStateDto getProductStateDto() {
        return productStateDto;
    }

    @Override
    public void updateProductState() {
        // If LockingUtil holds any lock, this call is only logged: no state change happens and no
        // callback follows.
        if (LockingUtil.getCurrentLocks().size() > 0) {
            log.info("refusing to run multiple parallel discoveries or discovery during installation {}",
                    LockingUtil.getCurrentLocks());
            return;
        }

        // The FSM must be IDLE here or transition throws. The top-level state moves before the
        // client is asked to discover, so listeners get START_DISCOVERY before any discovery
        // event.
        transition(ChopsTopLevelState.IDLE, ChopsTopLevelState.START_DISCOVERY);
        chopsClient.startDiscovery(new ChopsModelDiscoveryCallbackAdapter());
    }

    @Override
    public void updateRecommendedTest(TestAndPresetType recommendedTestAndPreset) {
        // A null recommendation leaves every flag as it was. Otherwise each test is flagged on an
        // exact family and preset match and every other test is cleared, so a recommendation that
        // matches nothing clears all flags.
        if (recommendedTestAndPreset == null) return;

        for (BenchmarkDto dto : productStateDto.getBenchmarks()) {
            for (BenchmarkTestDto testDto : dto.getTests()) {
                if (testDto.getBenchmarkTestFamily() == recommendedTestAndPreset.getBenchmarkTestFamily() &&
                        testDto.getPreset() == recommendedTestAndPreset.getPreset()) {
                    testDto.setRecommended(true);
                } else {
                    testDto.setRecommended(false);
                }
            }
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void onBenchmarkUpdated(ProductStateDto.TestUpdateListener updateListener) {
        this.testBenchmarkListener = updateListener;
    }

    /**
     * Turns discovery callbacks into FSM transitions and benchmark states. A new instance is made
     * for each discovery run.
     */
    private class ChopsModelDiscoveryCallbackAdapter extends DiscoveryCallbackAdapter {

        @Override
        public void onInstalledDlcs(ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> localDlcs) {
            super.onInstalledDlcs(localDlcs);
            // Local manifests with no bound benchmark are skipped. Matched benchmarks become
            // INSTALLED and keep their manifest, which uninstall later uses for its keys.
            ImmutableMap<ChopsDlcKey, BenchmarkDto> dtos = productStateDto.findBenchmarksWithDlcKeys(localDlcs.keySet());
            for (Map.Entry<ChopsDlcKey, BenchmarkDto> e : dtos.entrySet()) {
                BenchmarkDto dto = e.getValue();
                setDlcState(dto, BenchmarkDto.DlcState.INSTALLED);
                dto.setInstalledManifest(localDlcs.get(e.getKey()));
            }
            chopsUiModelListener.onModelChange();
        }

        @Override
        public void onDiscoveryProgress(int percentage) {
            super.onDiscoveryProgress(percentage);
            // The current state is read inside the lock so it is still current when
            // doTransitionInternal compares it. Reading it outside the lock could let another
            // transition slip in between and trip the race check.
            synchronized (chopsStateLock) {
                ChopsState prevState = chopsState;
                transition(prevState, prevState.applyProgress(percentage));
            }

            productStateDto.updateDiscoveryProgress(percentage);
            chopsUiModelListener.onModelChange();
        }

        @Override
        public void onStateChange(DiscoveryCallback.DiscoveryState state) {
            super.onStateChange(state);
            synchronized (chopsStateLock) {
                ChopsState prevState = chopsState;
                transition(prevState, prevState.applyTransition(state));
            }
            // A discovery counts as one running phase: ABOUT_TO_START adds one, and FAILED or
            // COMPLETED removes it. Power saving is forced off only when the count goes from 0 to
            // 1 and back on only when it goes from 1 to 0. For example: discovery starts (1, off),
            // an update starts analysing (2), discovery completes (1, nothing happens), the update
            // completes (0, on).
            switch (state) {

                case DISCOVERY_ABOUT_TO_START:
                    if (counter.incrementAndGet() == 1) {
                        chopsUiModelListener.forcePowersaveOffHook();
                    }
                    break;
                case FAILED:
                    if (counter.decrementAndGet() == 0) {
                        chopsUiModelListener.forcePowersaveOnHook();
                    }
                    break;
                case COMPLETED:
                    if (counter.decrementAndGet() == 0) {
                        chopsUiModelListener.forcePowersaveOnHook();
                    }
                    break;
            }
            productStateDto.updateDiscoveryState(state);
            chopsUiModelListener.onModelChange();

        }

        @Override
        public void onUpdateAnalysisCompleted(DiscoveryResult result) {
            super.onUpdateAnalysisCompleted(result);
            // Stored first, so later install and update requests from the UI use this result.
            productStateDto.setDiscoveryResult(result);

            ArrayList<ChopsDlcKey> startAutoUpdateDlcKeys = new ArrayList<>();

            for (BenchmarkDto dto : productStateDto.getBenchmarks()) {
                UpdateInfo updateInfo = result.getCurrentProductUpdateInfo(dto.getChopsDlcToProductBindingKey());
                BenchmarkDto.DlcState origDlcState = dto.getDlcState();
                BenchmarkDto.DlcState nextDlcState = origDlcState;
                String error = null;
                // Only benchmarks in IDLE_STATES are reassessed. Any other benchmark keeps its
                // state and is only logged.
                boolean idle = BenchmarkDto.DlcState.IDLE_STATES.contains(dto.getDlcState());
                boolean offline = updateInfo.isSideloadable();
                // Sideloadable content counts as reachable even when network use is not allowed.
                // Like the AUTO_INSTALL_DLC_NAMES, it is also installed automatically.
                boolean accessible = offline || chopsEnvironment.isNetUsageAllowed();
                boolean autoInstall = AUTO_INSTALL_DLC_NAMES.contains(dto.getDlcName()) || updateInfo.isSideloadable();

                if (idle) {
                    // Example for NEW with network allowed: not sideloadable and not in the auto
                    // list gives INSTALL_AVAILABLE, while a name in the auto list gives INSTALLING
                    // and queues its key. UPDATE and ROLLBACK give UPDATE_REQUIRED or UPDATING in
                    // the same way. Any other update type keeps the current state.
                    switch (updateInfo.getUpdateType()) {
                        case NEW:
                            dto.setUpdateTo(result.getTargetManifest(updateInfo));

                            if (accessible) {
                                if (autoInstall) {
                                    startAutoUpdateDlcKeys.add(updateInfo.getTargetDlcKey());
                                    nextDlcState = BenchmarkDto.DlcState.INSTALLING;
                                } else {
                                    nextDlcState = BenchmarkDto.DlcState.INSTALL_AVAILABLE;
                                }
                            } else {
                                // Content that cannot be reached is flagged here and turned into
                                // ERROR just below.
                                nextDlcState = BenchmarkDto.DlcState.NOT_AVAILABLE;
                                error = "NOT_ACCESSIBLE";
                            }
                            break;
                        case UPDATE:
                        case ROLLBACK:
                            dto.setUpdateTo(result.getTargetManifest(updateInfo));

                            if (accessible) {
                                if (autoInstall) {
                                    startAutoUpdateDlcKeys.add(updateInfo.getTargetDlcKey());
                                    nextDlcState = BenchmarkDto.DlcState.UPDATING;
                                } else {
                                    nextDlcState = BenchmarkDto.DlcState.UPDATE_REQUIRED;
                                }
                            } else {
                                nextDlcState = BenchmarkDto.DlcState.NOT_AVAILABLE;
                                error = "NOT_ACCESSIBLE";
                            }
                            break;
                    }

                    // No benchmark is left NOT_AVAILABLE after analysis; this includes one already
                    // in that state whose update type matched no case. It becomes ERROR, and
                    // DISCOVERY_FAILED replaces NOT_ACCESSIBLE as the error text.
                    if (nextDlcState == BenchmarkDto.DlcState.NOT_AVAILABLE) {
                        nextDlcState = BenchmarkDto.DlcState.ERROR;
                        error = "DISCOVERY_FAILED";
                    }


                    // Recording DISCOVERY as the last operation means retry reruns discovery for
                    // this benchmark, whatever the outcome.
                    dto.setLastOperation(BenchmarkDto.DlcOperation.DISCOVERY);
                    setDlcState(dto, nextDlcState);
                    if (error != null) {
                        dto.setError(error);
                    }
                }

                log.info(
                        "Based on discovery result: dlc {} state {} -> {}, error:{}, chopsEnvironment:{}, offline:{}, autoInstall:{}, updateInfo: {}",
                        dto.getDlcName(),
                        origDlcState,
                        nextDlcState,
                        error,
                        chopsEnvironment,
                        offline,
                        autoInstall,
                        updateInfo
                );

            }
            // The UI is told about the new states before any automatic update starts, so
            // INSTALLING or UPDATING shows up first.
            chopsUiModelListener.onModelChange();

            log.info("Starting autoupdates for: {}", Joiner.on(", ").join(startAutoUpdateDlcKeys));
            // Each key gets its own startUpdate call and callback. If one fails to start, the
            // failure is logged and the remaining keys still start. No integrity flag is passed
            // here.
            for (ChopsDlcKey startAutoUpdateDlcKey : startAutoUpdateDlcKeys) {
                try {
                    chopsClient.startUpdate(
                            result,
                            ImmutableList.of(startAutoUpdateDlcKey),
                            new UpdateCallbackImpl()
                    );
                } catch (Exception e) {
                    log.error("Starting autoupdate failed for " + startAutoUpdateDlcKey, e);
                }
            }

        }

        @Override
        public void onFailed() {
            super.onFailed();
            // Benchmarks still NOT_AVAILABLE when discovery fails become ERROR with
            // DISCOVERY_FAILED, and retry then reruns discovery for them. Benchmarks in any other
            // state are left untouched.
            for (BenchmarkDto dto : productStateDto.getBenchmarks()) {
                if (dto.getDlcState() == BenchmarkDto.DlcState.NOT_AVAILABLE) {
                    dto.setLastOperation(BenchmarkDto.DlcOperation.DISCOVERY);
                    setDlcState(dto, BenchmarkDto.DlcState.ERROR);
                    dto.setError("DISCOVERY_FAILED");
                }
            }
            chopsUiModelListener.onModelChange();
        }
    }

    /**
     * Maps per-manifest update callbacks onto the matching benchmark. A manifest with no bound
     * benchmark is only logged or ignored.
     */
    private class UpdateCallbackImpl extends UpdateCallbackAdapter {

        @Override
        public void onUpdateProgress(ChopsDlcManifest<DisembodiedChunk> dlc,
                                     int percentCompleted,
                                     double secondsRemaining,
                                     double bytesPerSecond) {
            super.onUpdateProgress(dlc, percentCompleted, secondsRemaining, bytesPerSecond);

            BenchmarkDto bm = productStateDto.findBenchmarkWithManifest(dlc);
            if (bm != null) {
                // The estimate is truncated to whole seconds, so 12.9 becomes 12. Speed is bytes
                // per second divided by 1024 twice, so 1572864 B/s gives 1.5.
                bm.setEstimate((int) secondsRemaining);
                bm.setProgress(percentCompleted);
                // speed in MB/s, rounded to one decimal
                bm.setCurrentSpeed(Double.valueOf(FormatUtil.to1DecimalString(bytesPerSecond / 1024.0 / 1024.0)));
                // The download hook receives the benchmark on every progress event, not only at
                // the end.
                chopsUiModelListener.onUpdateCallbackDownloadCompletedHook(bm);
                chopsUiModelListener.onModelChange();
            }
        }

        @Override
        public void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UpdateCallback.UpdateState state) {
            super.onStateChange(dlc, state);
            log.info("[counter-debug] before onStateChange: dlc {}, state {}, counter {}",
                    dlc.getDlcName(), state, counter.get());

            BenchmarkDto bm = productStateDto.findBenchmarkWithManifest(dlc);
            if (bm == null) {
                log.info("[counter-debug] no such benchmark {}", dlc.getDlcName());
            } else {
                switch (state) {
                    // Falls through on purpose: the first analysis step counts one more running
                    // phase and then, like the states below it, marks the benchmark UPDATING. The
                    // matching decrement is in CANCELLED, COMPLETED or UPDATE_NOT_POSSIBLE.
                    case ANALYZING_INSTALLATION:
                        if (counter.incrementAndGet() == 1) {
                            chopsUiModelListener.forcePowersaveOffHook();
                        }
                    case UPDATE_ABOUT_TO_START:
                    case WAITING_TO_START_UPDATE:
                    case ANALYZING_UPDATE_JOBS:
                    case UPDATING:
                        // Here and below, states are set directly on the DTO, so the test update
                        // listener is not called; onModelChange after the switch is the only
                        // notice.
                        bm.setDlcState(BenchmarkDto.DlcState.UPDATING);
                        break;
                    case DOWNLOADING_AND_UPDATING:
                    case REMOVING_OLD_FILES:
                        // Once downloading starts, the benchmark shows INSTALLING, even for an
                        // update that was first marked UPDATING.
                        bm.setDlcState(BenchmarkDto.DlcState.INSTALLING);
                        break;
                    case CANCELLED:
                        // Cancelling returns to the state before the update, depending on whether
                        // a manifest was installed.
                        bm.setDlcState(bm.getInstalledManifest() == null ? BenchmarkDto.DlcState.INSTALL_AVAILABLE : BenchmarkDto.DlcState.INSTALLED);
                        if (counter.decrementAndGet() == 0) {
                            chopsUiModelListener.forcePowersaveOnHook();
                        }
                        break;
                    case COMPLETED:
                        chopsUiModelListener.onUpdateCallbackCompletedHook();
                        // The device-list hook fires for the same two names listed in
                        // AUTO_INSTALL_DLC_NAMES.
                        if (dlc.getDlcName().equals("dibbs-devicelist") || dlc.getDlcName().equals("dibbs-deviceimages")) {
                            chopsUiModelListener.onUpdateDeviceListHook();
                        }
                        // The completed manifest becomes the installed one and the pending
                        // updateTo list is emptied. A later uninstall therefore removes this
                        // version, and a later update has no keys left to fetch.
                        bm.setInstalledManifest(dlc);
                        bm.setUpdateTo(ImmutableList.<ChopsDlcManifest<DisembodiedChunk>>of());
                        bm.setDlcState(BenchmarkDto.DlcState.INSTALLED);
                        bm.setProgress(0);
                        bm.setEstimate(0);

                        if (counter.decrementAndGet() == 0) {
                            chopsUiModelListener.forcePowersaveOnHook();
                        }
                        break;
                    case UPDATE_NOT_POSSIBLE:
                        // ERROR is set here without storing an error text, so any text stored
                        // earlier stays on the DTO.
                        bm.setDlcState(BenchmarkDto.DlcState.ERROR);
                        if (counter.decrementAndGet() == 0) {
                            chopsUiModelListener.forcePowersaveOnHook();
                        }
                        break;
                }
                // onModelChange runs for every update state, including those no case handles.
                chopsUiModelListener.onModelChange();
                log.info("[counter-debug] after onStateChange: dlc {}, state {}, counter {}",
                        dlc.getDlcName(), state, counter.get());
            }
        }

        @Override
        public void onUpdateFailed(ChopsDlcManifest<DisembodiedChunk> dlc, Throwable t) {
            super.onUpdateFailed(dlc, t);
        }
    }

    /**
     * Maps uninstall callbacks onto the benchmark bound to the manifest. Errors only record their
     * text; the state is set by onStateChange.
     */
    private class UninstallCallbackImpl extends UninstallCallbackAdapter {

        @Override
        public void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc,
                                  UninstallCallback.UninstallState state) {
            super.onStateChange(dlc, state);

            BenchmarkDto benchmark = productStateDto.findBenchmarkWithManifest(dlc);
            if (benchmark != null) { // null when no benchmark is bound to the dlc
                switch (state) {
                    case UNINSTALL_ABOUT_TO_START:
                    case ANALYZING_INSTALLATION:
                        benchmark.setDlcState(BenchmarkDto.DlcState.UNINSTALLING);
                        break;
                    // FAILED and PREMATURE_EXIT both end in ERROR. Retry then repeats the
                    // uninstall, as long as lastOperation is still UNINSTALL.
                    case FAILED:
                    case PREMATURE_EXIT:
                        benchmark.setDlcState(BenchmarkDto.DlcState.ERROR);
                        break;
                    case COMPLETED:
                        // After removal the benchmark is NOT_AVAILABLE until the discovery started
                        // below reassesses it. If that discovery is refused because locks are
                        // held, the benchmark stays NOT_AVAILABLE, and a later install request
                        // starts discovery itself.
                        benchmark.setDlcState(BenchmarkDto.DlcState.NOT_AVAILABLE);
                        benchmark.setInstalledManifest(null);
                        benchmark.setProgress(0);
                        benchmark.setEstimate(0);
                        updateProductState();
                        break;
                }
                chopsUiModelListener.onModelChange();
            }
        }

        @Override
        public void onError(ChopsDlcManifest<DisembodiedChunk> dlc,
                            String filename,
                            int index,
                            int count,
                            UninstallCallback.UninstallError error) {
            super.onError(dlc, filename, index, count, error);

            BenchmarkDto benchmark = productStateDto.findBenchmarkWithManifest(dlc);
            if (benchmark != null) { // null when no benchmark is bound to the dlc
                // Only the error text is stored. The filename, index and count are not used, and
                // the state is left to onStateChange.
                benchmark.setError(error.toString());
            }
        }
    }
}
