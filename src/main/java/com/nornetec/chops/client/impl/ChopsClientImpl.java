/*
 * Wires the update services for one environment and runs discovery, update and uninstall work on
 * two thread pools that are created on first use. startDiscovery takes the global discovery lock
 * and hands a DiscoveryPhase to the discovery pool, and that phase releases the lock when it ends.
 * startUpdate and startUninstall expand each requested key into its dlc chain through a
 * DiscoveryResult and build one phase per chain. They then lock the discovery lock plus one lock
 * per dlc, and only after that submit the phases. The start and shutdown methods are synchronized
 * on the client, and shutdown discards both pools so the next start call recreates them.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.client.ChopsClient;
import com.nornetec.chops.client.DiscoveryCallback;
import com.nornetec.chops.client.UninstallCallback;
import com.nornetec.chops.client.UpdateCallback;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.chops.service.ChunkHashService;
import com.nornetec.chops.service.JsonService;
import com.nornetec.chops.service.impl.ChunkHashServiceImpl;
import com.nornetec.chops.service.impl.FileSystemUpdateStateService;
import com.nornetec.chops.service.impl.ManifestFetcherServiceImpl;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.util.ChopsServiceConfigFactory;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsProductManifestKey;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChopsClientImpl implements ChopsClient {

	private final static Logger log = LoggerFactory
			.getLogger(ChopsClient.class);
	/**
	 * Created on first use and replaced after shutdown; the field is volatile, and every write to
	 * it happens inside a synchronized method.
	 */
	private volatile ThreadPoolExecutor discoveryExecutors;
	private volatile ThreadPoolExecutor updateExecutors;
	/**
	 * This handler only logs, so a rejected task never runs and no callback from that task
	 * follows.
	 */
	private RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler() {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			log.error("REJECTED!!!!");
		}
	};
	private final ChopsProductManifestKey currentProductVersion;
	private final File filestorePath;
	private final ChopsEnvironment environment;
	private final File sideloadPath;
	private final ChopsServiceConfig serviceConfig;
	private final JsonService jsonService;
	/**
	 * Not final, so the setter can replace it; phases built afterwards get the new fetcher, while
	 * phases already built keep the old one.
	 */
	private ManifestFetcherServiceImpl manifestFetcherService;
	private final ChunkHashService chunkHashService;

	/**
	 * @param filestorePath
	 *            install location
	 * @param sideloadPath
	 *            location for sideloading or null for default location
	 * @param environment
	 *            chops update environment
	 */
	public ChopsClientImpl(ChopsEnvironment environment,
			ChopsProductManifestKey currentProductVersion, File filestorePath,
			File sideloadPath, int timeout, TimeUnit timeUnit) {

		this.currentProductVersion = currentProductVersion;
		this.filestorePath = filestorePath;
		this.environment = environment;
		// With no sideload path given, the sideload location defaults to a packages folder inside
		// the install location, e.g. /games/x becomes /games/x/packages.
		this.sideloadPath = sideloadPath == null ? new File(filestorePath,
				"packages") : sideloadPath;
		this.serviceConfig = ChopsServiceConfigFactory
				.getChopsServiceConfig(environment);
		this.jsonService = new JsonService(serviceConfig);
		this.manifestFetcherService = new ManifestFetcherServiceImpl(
				serviceConfig, jsonService, timeout, timeUnit);
		this.chunkHashService = new ChunkHashServiceImpl();
	}

	public void setManifestFetcherService(
			ManifestFetcherServiceImpl manifestFetcherService) {
		this.manifestFetcherService = manifestFetcherService;
	}

	public ManifestFetcherServiceImpl getManifestFetcherService() {
		return manifestFetcherService;
	}

	@Override
	public synchronized void startDiscovery(DiscoveryCallback callback) {
		// A pool stopped by shutdown cannot accept tasks again, so a fresh one replaces it.
		if (discoveryExecutors == null || discoveryExecutors.isShutdown()) {
			discoveryExecutors = createThreadPool();
		}
		// If this call throws, nothing is reported and nothing is submitted. A lock taken here is
		// released in the finally block of DiscoveryPhase.run, whatever the outcome.
		LockingUtil.globalChopsLockIfNoOtherLocksOrThrow(LockingUtil.DISCOVERY);
		callback.onStateChange(DiscoveryCallback.DiscoveryState.DISCOVERY_ABOUT_TO_START);
		discoveryExecutors.submit(new DiscoveryPhase(environment,
				currentProductVersion, callback,
				new FileSystemUpdateStateService(filestorePath, sideloadPath,
						jsonService, chunkHashService), manifestFetcherService));
	}

	private ThreadPoolExecutor createThreadPool() {
		// Core size 0 and a 60 second keep-alive let idle threads die. SynchronousQueue holds no
		// backlog, so each task gets a thread of its own; a task whose locks are taken must run
		// to release them, and the locks bound how many run at once.
		return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), new ThreadFactory() {
					// Used only to number thread names chops-pool-1, chops-pool-2 and so on.
					int i = 0;

					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "chops-pool-" + (++i));
						// Daemon threads do not keep the JVM running on exit.
						t.setDaemon(true);
						return t;
					}
				}, rejectionHandler);
	}

	@Override
	public synchronized boolean shutdown() {
		log.debug("chops shutdown requested");
		// shutdownNow interrupts running tasks at once. Each pool is collected and its field
		// nulled first, so the next start call builds a new pool; the pools are then awaited one
		// after another.
		List<ThreadPoolExecutor> pools = new ArrayList<ThreadPoolExecutor>();
		if (discoveryExecutors != null) {
			discoveryExecutors.shutdownNow();
			pools.add(discoveryExecutors);
			discoveryExecutors = null;
		}
		if (updateExecutors != null) {
			updateExecutors.shutdownNow();
			pools.add(updateExecutors);
			updateExecutors = null;
		}
		for (ThreadPoolExecutor pool : pools) {
			try {
				// Waits at most 30 seconds per pool and ignores whether termination finished, so
				// true means only that no wait was interrupted. An interrupt returns false and
				// skips any pool not yet awaited.
				pool.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				log.warn("waiting termination was interrupted");
				return false;
			}
		}
		log.debug("chops shutdown completed");
		return true;
	}

	@Override
	public synchronized ImmutableSet<ChopsDlcKey> startUninstall(
			DiscoveryResult discoveryResult, Collection<ChopsDlcKey> dlcsToUninstall,
			UninstallCallback callback) {
		ensureUpdateExecutors();
		ArrayList<Runnable> runnables = new ArrayList<Runnable>();
		TreeSet<ChopsDlcKey> beingUninstalled = new TreeSet<ChopsDlcKey>();
		TreeSet<ChopsDlcKey> chainRoots = new TreeSet<ChopsDlcKey>();
		// Keys already covered by an earlier chain are skipped: for the request [A, B] where A's
		// chain is {A, B}, only A's phase is built and {A} is returned.
		for (ChopsDlcKey dlcKey : dlcsToUninstall) {
			if (beingUninstalled.contains(dlcKey)) {
				log.info(
						"Skipping dlc that was specified for uninstall, but is redundant (dlc chain maybe?): {}",
						dlcKey);
				continue;
			}
			ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> chain = discoveryResult
					.getDlcChain(dlcKey);
			chainRoots.add(dlcKey);
			UninstallPhase uninstallPhase = new UninstallPhase(discoveryResult,
					chain.keySet(), callback, filestorePath);

			// A failure here returns an empty set with nothing locked or submitted, even though
			// phases may already have been built for earlier keys.
			if (!uninstallPhase.synchronousInitialization()) {
				log.warn("synchronous initialization failed, refusing to run uninstall.");
				return ImmutableSet.of();
			}
			runnables.add(uninstallPhase);
			beingUninstalled.addAll(chain.keySet());
		}
		if (runnables.size() == 0) {
			log.warn("No uninstall operations to perform");

		} else {
			// Locks are requested only after every phase has initialized, and they cover every dlc
			// of every chain; a refusal returns an empty set and submits nothing.
			if (!LockingUtil.globalChopsLockCheckNotLockedAndLock(
					LockingUtil.DISCOVERY,
					LockingUtil.getLocksForDlcKeys(beingUninstalled))) {
				log.warn("Locking failed, refusing to run uninstall.");
				return ImmutableSet.of();
			}

			// The state change names the lowest key in the set's ordering, which is not always the
			// first key requested.
			ChopsDlcManifest<DisembodiedChunk> mainDlc = discoveryResult
					.getManifest(beingUninstalled.iterator().next());
			callback.onStateChange(mainDlc,
					UninstallCallback.UninstallState.UNINSTALL_ABOUT_TO_START);

			for (Runnable r : runnables) {
				updateExecutors.submit(r);
			}
		}
		// Returns only the requested keys that started a chain, not every dlc touched. An empty
		// set can mean empty input or a refusal.
		return ImmutableSet.copyOf(chainRoots);
	}

	@Override
	public synchronized ImmutableSet<ChopsDlcKey> startUpdate(DiscoveryResult discoveryResult,
			Collection<ChopsDlcKey> dlcsToDownload, UpdateCallback updateCallback) {
		return startUpdate(discoveryResult, dlcsToDownload, updateCallback, false);
	}

	@Override
	public synchronized ImmutableSet<ChopsDlcKey> startUpdate(DiscoveryResult discoveryResult,
			Collection<ChopsDlcKey> dlcsToDownload,
			UpdateCallback updateCallback, boolean recheckIntegrity) {
		ensureUpdateExecutors();
		ArrayList<Runnable> runnables = new ArrayList<Runnable>();

		TreeSet<ChopsDlcKey> beingUpdated = new TreeSet<ChopsDlcKey>();
		TreeSet<ChopsDlcKey> chainRoots = new TreeSet<ChopsDlcKey>();
		// Unlike uninstall, the state change here names the first requested key that started a
		// chain.
		ChopsDlcKey mainDlcKey = null;
		for (ChopsDlcKey dlcKey : dlcsToDownload) {
			if (beingUpdated.contains(dlcKey)) {
				log.info(
						"Skipping dlc that was specified for update, but is redundant (dlc chain maybe?): {}",
						dlcKey);
				continue;
			}
			ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> chain = discoveryResult
					.getDlcChain(dlcKey);

			chainRoots.add(dlcKey);
			if (mainDlcKey == null)
				mainDlcKey = dlcKey;
			// Sideloadable chains get a SideLoadingUpdatePhase, which has no synchronous
			// initialization step; other chains get an UpdatePhase that must initialize
			// successfully before anything is locked.
			if (discoveryResult.isSideloadable(chain.keySet())) {
				log.info("installing as sideloaded: {}", chain.keySet());
				runnables.add(new SideLoadingUpdatePhase(
						new FileSystemUpdateStateService(filestorePath,
								sideloadPath, jsonService, chunkHashService),
						updateCallback, chain.keySet(), discoveryResult));
				beingUpdated.addAll(chain.keySet());
			} else {
				log.info("installing from repository: {}", chain.keySet());

				UpdatePhase updatePhase = new UpdatePhase(environment,
						serviceConfig, new FileSystemUpdateStateService(
								filestorePath, sideloadPath, jsonService,
								chunkHashService), manifestFetcherService,
						chunkHashService, updateCallback, chain.keySet(), discoveryResult,
						recheckIntegrity);

				if (!updatePhase.synchronousInitialization()) {
					log.warn("synchronous initialization failed, refusing to run update.");
					return ImmutableSet.of();
				}
				beingUpdated.addAll(chain.keySet());
				runnables.add(updatePhase);
			}
		}
		if (runnables.size() == 0) {
			log.warn("No update operations to perform");

		} else {
			if (!LockingUtil.globalChopsLockCheckNotLockedAndLock(
					LockingUtil.DISCOVERY,
					LockingUtil.getLocksForDlcKeys(beingUpdated))) {
				log.warn("Locking failed, refusing to run update.");
				return ImmutableSet.of();
			}

			ChopsDlcManifest<DisembodiedChunk> mainDlc = discoveryResult
					.getManifest(mainDlcKey);
			updateCallback.onStateChange(mainDlc,
					UpdateCallback.UpdateState.UPDATE_ABOUT_TO_START);

			for (Runnable r : runnables) {
				updateExecutors.submit(r);
			}
		}
		return ImmutableSet.copyOf(chainRoots);
	}

	private void ensureUpdateExecutors() {
		if (updateExecutors == null || updateExecutors.isShutdown()) {
			updateExecutors = createThreadPool();
		}
	}

}
