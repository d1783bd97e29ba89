/*
 * Keeps one InstallState per DLC of the product version, all NOT_DISCOVERED at first, and turns
 * commands and engine callbacks into changes of that map, from which the overall state is derived.
 * A completed discovery sets each DLC's state from its update type and may start updates without a
 * command. Update and uninstall callbacks move a DLC into a working state and out again, and a
 * finished install or uninstall runs discovery again once nothing is working. Almost every change
 * ends in publish, which sends listeners the difference from what they last heard. Engine threads
 * take the instance lock in every callback that changes state.
 */
package com.nornetec.chops.client;

import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.DlcDefinition;
import com.nornetec.chops.client.impl.DiscoveryResult;
import com.nornetec.chops.client.impl.LockingUtil;
import com.nornetec.chops.client.impl.UpdateInfo;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.clientmodel.ChopsClientFlags;
import com.nornetec.chops.clientmodel.ChopsStateListener;
import com.nornetec.chops.clientmodel.ChopsTransition;
import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.clientmodel.OverallCommand;
import com.nornetec.chops.clientmodel.OverallState;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.progress.SimpleProgress;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsProductManifestKey;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's content client, driving the engine ({@code client.impl.ChopsClientImpl}) for
 * the DLCs of the product version. Discovery finds what each DLC can be brought to; INSTALL
 * installs or updates a DLC to the offered version, UNINSTALL removes it; CANCEL stops all work.
 * Every change of state goes to the config's listeners as a ChopsTransition, on the thread that
 * made it: the caller of a command, or an engine thread.
 */
public class ChopsClientImpl implements com.nornetec.chops.ChopsClient {

	private static final Logger log = LoggerFactory.getLogger(ChopsClientImpl.class);
	/**
	 * Installed or updated without a command whenever discovery offers them, as is anything found
	 * in the side-load folder.
	 */
	private static final ImmutableList<String> AUTO_INSTALL_DLC_NAMES = ImmutableList.of(
			"dibbs-devicelist", "dibbs-deviceimages");
	/**
	 * ERROR is in both sets, so a failed DLC can be retried or removed.
	 */
	private static final ImmutableSet<InstallState> INSTALLABLE = Sets.immutableEnumSet(
			InstallState.INSTALL_AVAILABLE, InstallState.UPDATE_REQUIRED, InstallState.ERROR);
	private static final ImmutableSet<InstallState> UNINSTALLABLE = Sets.immutableEnumSet(
			InstallState.INSTALLED, InstallState.UPDATE_REQUIRED, InstallState.ERROR);
	/**
	 * Errors reach listeners as names; a start the engine refuses and an impossible update both
	 * report this one.
	 */
	private static final String DOWNLOAD_FAILED = UpdateCallback.DownloadProblem.DOWNLOAD_FAILED.name();

	private final ChopsClient engine;
	private final ChopsEnvironment environment;
	private final ImmutableSet<ChopsClientFlags> flags;
	private final ImmutableList<ChopsStateListener> listeners;

	// All state below is guarded by this.
	private final Map<ChopsDlcToProductBindingKey, InstallState> dlcStates = new LinkedHashMap<>();
	/** The state each working DLC goes back to when its update is cancelled. */
	private final Map<ChopsDlcToProductBindingKey, InstallState> statesBeforeWork = new HashMap<>();
	/**
	 * Cleared when work on the DLC starts or when discovery sets its state; uninstall errors use
	 * the engine's own error name.
	 */
	private final Map<ChopsDlcToProductBindingKey, String> dlcErrors = new HashMap<>();
	private final Map<ChopsDlcToProductBindingKey, Progress> dlcProgress = new HashMap<>();
	private DiscoveryResult discoveryResult;
	/**
	 * True from a discovery's first reported state until a terminal one; it outranks working DLCs
	 * in the overall state.
	 */
	private boolean discovering;
	/**
	 * Set while the cancel thread shuts the engine down; meanwhile discoveries, commands and
	 * automatic installs are held off.
	 */
	private boolean cancelling;
	/**
	 * The latest discovery or update progress, sent with every transition and zeroed whenever the
	 * overall state is not a working one.
	 */
	private Progress progress = SimpleProgress.ZERO;
	private OverallState reportedOverallState = OverallState.UNKNOWN;
	/**
	 * What listeners last received, so the next transition can carry both the old and the new
	 * states.
	 */
	private ImmutableMap<ChopsDlcToProductBindingKey, InstallState> reportedDlcStates;

	public ChopsClientImpl(ChopsClientConfig config) {
		ProductVersionKey productVersionKey = config.getProductVersionKey();
		// Without net usage, only side-loadable DLCs count as reachable when discovery results
		// arrive.
		environment = config.isAllowNetUsage() ? ChopsEnvironment.LIVE : ChopsEnvironment.NO_NET;
		engine = new com.nornetec.chops.client.impl.ChopsClientImpl(environment,
				new ChopsProductManifestKey(productVersionKey.getProduct().name(),
						productVersionKey.getVersion().getVersionString()),
				config.getInstallDir(), config.getSideloadDir(), 30, TimeUnit.SECONDS);
		flags = config.getClientFlags();
		listeners = config.getStateListeners();
		// Only DLCs in the classpath product definitions are tracked; engine callbacks about any
		// other DLC are ignored.
		for (DlcDefinition dlc : new ClasspathBenchmarkTestDefRepository().findDlcDefinitions(productVersionKey)) {
			dlcStates.put(new ChopsDlcToProductBindingKey(dlc.getDlcName()), InstallState.NOT_DISCOVERED);
		}
		// The first transition then shows no change for DLCs that are still NOT_DISCOVERED.
		reportedDlcStates = ImmutableMap.copyOf(dlcStates);
	}

	@Override
	public void fireCommand(OverallCommand command) {
		log.info("command {}", command);
		// Not synchronized: startDiscovery takes the lock itself, and cancel must not hold it
		// across the engine shutdown.
		switch (command) {
			case START_DISCOVERY:
				startDiscovery();
				break;
			case CANCEL:
				cancel();
				break;
		}
	}

	@Override
	public synchronized void fireCommand(ChopsDlcToProductBindingKey dlc, DlcCommand command) {
		log.info("command {} on {}", command, dlc);
		InstallState state = dlcStates.get(dlc);
		if (state == null) {
			if (!flags.contains(ChopsClientFlags.IGNORE_COMMANDS_ON_UNKNOWN_DLCS)) {
				throw new IllegalArgumentException("unknown dlc " + dlc);
			}
			log.warn("ignoring {} on unknown dlc {}", command, dlc);
			return;
		}
		// Null before any discovery completes; busy then holds, and the branches below check busy
		// before touching info.
		UpdateInfo info = discoveryResult == null ? null : discoveryResult.getCurrentProductUpdateInfo(dlc);
		boolean busy = cancelling || discovering || info == null;
		// INSTALL on NOT_AVAILABLE is the one command not gated by busy; startDiscovery makes its
		// own checks and may refuse.
		if (command == DlcCommand.INSTALL && state == InstallState.NOT_AVAILABLE) {
			// Not offered by the last discovery: look again.
			startDiscovery();
		} else if (command == DlcCommand.INSTALL && !busy && INSTALLABLE.contains(state)
				&& info.getTargetDlcKey() != null) {
			// A retry after a failure also checks the chunks already on the device.
			startUpdate(dlc, info, state == InstallState.ERROR);
			// Published even when the engine refused, so listeners see the DLC go to ERROR.
			publish();
		} else if (command == DlcCommand.UNINSTALL && !busy && UNINSTALLABLE.contains(state)
				&& info.getInstalledDlcKey() != null) {
			startUninstall(dlc, info);
			publish();
		} else {
			// E.g. UNINSTALL on INSTALL_AVAILABLE, or INSTALL while discovering; refuse throws
			// unless IGNORE_COMMANDS_IN_WRONG_STATE is set.
			refuse(command + " on " + dlc + " in state " + state);
		}
	}

	private synchronized void startDiscovery() {
		if (cancelling || getOverallState().isWorking()) {
			refuse("discovery while " + getOverallState() + (cancelling ? ", cancelling" : ""));
		} else if (!LockingUtil.getCurrentLocks().isEmpty()
				&& flags.contains(ChopsClientFlags.IGNORE_ENGINE_LOCKS_ON_IDLE_TRANSITION)) {
			// With the flag set, held engine locks skip the discovery quietly instead of letting
			// the engine throw.
			log.warn("ignoring discovery, engine locks held: {}", LockingUtil.getCurrentLocks());
		} else {
			// Throws IllegalStateException when the engine holds a lock.
			engine.startDiscovery(new DiscoveryCallbackImpl());
		}
	}

	private void cancel() {
		synchronized (this) {
			// Set under the lock before the thread starts, so commands arriving in the meantime
			// already see it.
			cancelling = true;
		}
		// The engine waits up to 30 s for each of its pools to end, so not on the caller's thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Whatever shutdown returns, cancelling then ends and listeners hear the state as
				// it now is.
				engine.shutdown();
				synchronized (ChopsClientImpl.this) {
					cancelling = false;
					publish();
				}
			}
		}, "chops-cancel");
		// A daemon thread does not keep the JVM from exiting during the wait.
		thread.setDaemon(true);
		thread.start();
	}

	private void refuse(String command) {
		if (!flags.contains(ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE)) {
			throw new IllegalStateException("cannot run " + command);
		}
		log.warn("ignoring {}", command);
	}

	private void startUpdate(ChopsDlcToProductBindingKey dlc, UpdateInfo info, boolean recheckIntegrity) {
		// A DLC with no installed version becomes INSTALLING; one with a version becomes UPDATING.
		startWork(dlc, info.getInstalledDlcKey() == null ? InstallState.INSTALLING : InstallState.UPDATING);
		// An empty result means the engine started nothing for this DLC, so it goes straight to
		// ERROR instead of staying in a working state.
		if (engine.startUpdate(discoveryResult, ImmutableList.of(info.getTargetDlcKey()),
				new UpdateCallbackImpl(), recheckIntegrity).isEmpty()) {
			dlcStates.put(dlc, InstallState.ERROR);
			dlcErrors.put(dlc, DOWNLOAD_FAILED);
		}
	}

	private void startUninstall(ChopsDlcToProductBindingKey dlc, UpdateInfo info) {
		startWork(dlc, InstallState.UNINSTALLING);
		if (engine.startUninstall(discoveryResult, ImmutableList.of(info.getInstalledDlcKey()),
				new UninstallCallbackImpl()).isEmpty()) {
			dlcStates.put(dlc, InstallState.ERROR);
			dlcErrors.put(dlc, DOWNLOAD_FAILED);
		}
	}

	private void startWork(ChopsDlcToProductBindingKey dlc, InstallState workingState) {
		// Recorded on every start, so a CANCELLED callback restores the state the DLC had just
		// before this work.
		statesBeforeWork.put(dlc, dlcStates.get(dlc));
		dlcStates.put(dlc, workingState);
		dlcErrors.remove(dlc);
	}

	private void endWork(ChopsDlcToProductBindingKey dlc, InstallState state) {
		dlcStates.put(dlc, state);
		// Errors stay in place until the next start or discovery.
		dlcProgress.remove(dlc);
	}

	/**
	 * The discovery result no longer tells what is installed after an install or uninstall, so
	 * discovery runs again once no work is left.
	 */
	private void discoverAgainWhenDone() {
		// The lock check keeps the engine's startDiscovery, which throws while an engine lock is
		// held, from being called during another operation.
		if (!cancelling && !getOverallState().isWorking() && LockingUtil.getCurrentLocks().isEmpty()) {
			engine.startDiscovery(new DiscoveryCallbackImpl());
		}
	}

	private OverallState getOverallState() {
		// Before the first discovery result the client is UNKNOWN, never IDLE.
		if (discovering) {
			return OverallState.DISCOVERING;
		}
		for (InstallState state : dlcStates.values()) {
			if (state.isWorking()) {
				return OverallState.WORKING;
			}
		}
		return discoveryResult == null ? OverallState.UNKNOWN : OverallState.IDLE;
	}

	/** Tells the listeners the change from the state last told to the present one. */
	private void publish() {
		OverallState overallState = getOverallState();
		if (!overallState.isWorking()) {
			progress = SimpleProgress.ZERO;
		}
		ImmutableMap<ChopsDlcToProductBindingKey, InstallState> states = ImmutableMap.copyOf(dlcStates);
		ChopsTransition transition = new ChopsTransition(reportedOverallState, overallState, progress,
				reportedDlcStates, states, dlcErrors, dlcProgress);
		// Updated before the listeners run, so a listener that causes another publish is diffed
		// from this state.
		reportedOverallState = overallState;
		reportedDlcStates = states;
		log.debug("{}", transition);
		for (ChopsStateListener listener : listeners) {
			// A failing listener is logged and skipped; the others still hear the transition, and
			// the state change stands.
			try {
				listener.onTransition(transition);
			} catch (RuntimeException e) {
				log.error("listener " + listener + " failed on " + transition, e);
			}
		}
	}

	private boolean isProductDlc(ChopsDlcManifest<DisembodiedChunk> manifest) {
		// Matched by DLC name alone, whatever the manifest's version.
		return dlcStates.containsKey(bindingKey(manifest));
	}

	private static ChopsDlcToProductBindingKey bindingKey(ChopsDlcManifest<DisembodiedChunk> manifest) {
		return new ChopsDlcToProductBindingKey(manifest.getDlcName());
	}

	private class DiscoveryCallbackImpl implements DiscoveryCallback {

		@Override
		public void onStateChange(DiscoveryState state) {
			synchronized (ChopsClientImpl.this) {
				// NOT_STARTED is not published.
				if (state == DiscoveryState.NOT_STARTED) {
					return;
				}
				if (state == DiscoveryState.DISCOVERY_ABOUT_TO_START) {
					progress = SimpleProgress.ZERO;
				}
				discovering = !state.isTerminalState();
				publish();
			}
		}

		@Override
		public void onDiscoveryProgress(int percentage) {
			synchronized (ChopsClientImpl.this) {
				// Discovery gives no time or speed, hence NaN seconds and 0 bytes per second.
				progress = new SimpleProgress(percentage, Double.NaN, 0);
				publish();
			}
		}

		@Override
		public void onInstalledDlcs(ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> installed) {
			synchronized (ChopsClientImpl.this) {
				for (ChopsDlcManifest<DisembodiedChunk> manifest : installed.values()) {
					// A DLC in the middle of work keeps its working state even if the engine lists
					// it as installed.
					if (isProductDlc(manifest) && !dlcStates.get(bindingKey(manifest)).isWorking()) {
						dlcStates.put(bindingKey(manifest), InstallState.INSTALLED);
					}
				}
				publish();
			}
		}

		@Override
		public void onError(DiscoveryError error) {
			log.warn("discovery: {}", error);
		}

		@Override
		public void onUpdateAnalysisCompleted(DiscoveryResult result) {
			synchronized (ChopsClientImpl.this) {
				discoveryResult = result;
				List<ChopsDlcToProductBindingKey> autoInstall = new ArrayList<>();
				for (Map.Entry<ChopsDlcToProductBindingKey, InstallState> e : dlcStates.entrySet()) {
					// Discovery never overrides an install, update or uninstall in progress.
					if (e.getValue().isWorking()) {
						continue;
					}
					UpdateInfo info = result.getCurrentProductUpdateInfo(e.getKey());
					// Reachable means side-loadable or net allowed: a NEW DLC without a side-load
					// copy in NO_NET mode becomes NOT_AVAILABLE.
					boolean accessible = info.isSideloadable() || environment.isNetUsageAllowed();
					InstallState next;
					switch (info.getUpdateType()) {
						case NEW:
							next = accessible ? InstallState.INSTALL_AVAILABLE : InstallState.NOT_AVAILABLE;
							break;
						case UPDATE:
						case ROLLBACK:
							next = accessible ? InstallState.UPDATE_REQUIRED : InstallState.NOT_AVAILABLE;
							break;
						case NO_UPDATE:
							next = InstallState.INSTALLED;
							break;
						default:
							next = InstallState.NOT_AVAILABLE;
					}
					log.info("{}: {} -> {} ({})", e.getKey().getDlcName(), e.getValue(), next, info);
					e.setValue(next);
					dlcErrors.remove(e.getKey());
					// Only offered DLCs that are side-loadable or listed in AUTO_INSTALL_DLC_NAMES
					// start on their own; the others wait for an INSTALL.
					if ((next == InstallState.INSTALL_AVAILABLE || next == InstallState.UPDATE_REQUIRED)
							&& (info.isSideloadable() || AUTO_INSTALL_DLC_NAMES.contains(e.getKey().getDlcName()))) {
						autoInstall.add(e.getKey());
					}
				}
				// During a cancel no automatic install starts, but the new states are still
				// published.
				if (!cancelling) {
					for (ChopsDlcToProductBindingKey dlc : autoInstall) {
						log.info("installing {} without a command", dlc);
						// No integrity recheck here; only a command after ERROR asks for one.
						startUpdate(dlc, result.getCurrentProductUpdateInfo(dlc), false);
					}
				}
				publish();
			}
		}

		@Override
		public void onFailed() {
			log.warn("discovery failed");
		}
	}

	private class UpdateCallbackImpl implements UpdateCallback {

		@Override
		public void onStateChange(ChopsDlcManifest<DisembodiedChunk> manifest, UpdateState state) {
			synchronized (ChopsClientImpl.this) {
				if (!isProductDlc(manifest)) {
					return;
				}
				ChopsDlcToProductBindingKey dlc = bindingKey(manifest);
				switch (state) {
					case COMPLETED:
						// Then discovery runs again if no other work remains.
						endWork(dlc, InstallState.INSTALLED);
						discoverAgainWhenDone();
						break;
					case UPDATE_NOT_POSSIBLE:
						dlcErrors.put(dlc, DOWNLOAD_FAILED);
						endWork(dlc, InstallState.ERROR);
						break;
					case CANCELLED:
						// E.g. a cancelled first install returns to INSTALL_AVAILABLE, as recorded
						// by startWork.
						endWork(dlc, statesBeforeWork.get(dlc));
						break;
					default:
						// A DLC that the requested one depends on starts working here.
						if (dlcStates.get(dlc).isWorking()) {
							// Further intermediate states of a working DLC are not published.
							return;
						}
						// A dependency shows as INSTALLING even when an older version of it is
						// installed.
						startWork(dlc, InstallState.INSTALLING);
				}
				publish();
			}
		}

		@Override
		public void onUpdateProgress(ChopsDlcManifest<DisembodiedChunk> manifest, int percentCompleted,
				double secondsRemaining, double bytesPerSecond) {
			synchronized (ChopsClientImpl.this) {
				if (isProductDlc(manifest)) {
					// The overall progress follows whichever DLC reported last.
					progress = new SimpleProgress(percentCompleted, secondsRemaining, bytesPerSecond);
					dlcProgress.put(bindingKey(manifest), progress);
					publish();
				}
			}
		}

		@Override
		public void onUpdateFailed(ChopsDlcManifest<DisembodiedChunk> manifest, Throwable t) {
			log.warn("update of " + manifest + " failed", t);
		}
	}

	private class UninstallCallbackImpl implements UninstallCallback {

		@Override
		public void onStateChange(ChopsDlcManifest<DisembodiedChunk> manifest, UninstallState state) {
			synchronized (ChopsClientImpl.this) {
				if (!isProductDlc(manifest)) {
					return;
				}
				ChopsDlcToProductBindingKey dlc = bindingKey(manifest);
				switch (state) {
					case COMPLETED:
						// NOT_AVAILABLE until the follow-up discovery sets the DLC's real state,
						// e.g. INSTALL_AVAILABLE.
						endWork(dlc, InstallState.NOT_AVAILABLE);
						discoverAgainWhenDone();
						break;
					case FAILED:
					case PREMATURE_EXIT:
						endWork(dlc, InstallState.ERROR);
						break;
					default:
						if (dlcStates.get(dlc).isWorking()) {
							return;
						}
						// A DLC first reported by the uninstall starts UNINSTALLING here.
						startWork(dlc, InstallState.UNINSTALLING);
				}
				publish();
			}
		}

		@Override
		public void onError(ChopsDlcManifest<DisembodiedChunk> manifest, String filename, int index, int count,
				UninstallError error) {
			synchronized (ChopsClientImpl.this) {
				// Logged as index + 1, e.g. index 0 of 3 shows as 1 of 3.
				log.warn("uninstall of {}: {} ({} of {}): {}", manifest, filename, index + 1, count, error);
				if (isProductDlc(manifest)) {
					// Stored without a publish; listeners see it with the next transition.
					dlcErrors.put(bindingKey(manifest), error.name());
				}
			}
		}
	}
}
