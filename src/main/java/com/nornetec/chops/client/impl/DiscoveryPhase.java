/*
 * Gathers installed manifests, the online versions manifest and local sideloadable packages, in
 * that order, into a DiscoveryResult. Progress from three UpdateProgressModel instances is merged
 * into one weighted percentage for the callback. A failed online fetch, including the forced
 * failure under NO_NET, marks the result offline and lets discovery continue. run records the
 * first error through setError, always releases the discovery lock, and then sends the final
 * callbacks.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.client.DiscoveryCallback;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsVersions;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.model.SideLoadablePackage;
import com.nornetec.chops.service.ManifestFetcherService;
import com.nornetec.chops.service.UpdateStateService;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsProductManifestKey;
import com.nornetec.chops.values.ChopsVersionsKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryPhase implements Runnable {
	private final static Logger log = LoggerFactory
			.getLogger(DiscoveryPhase.class);

	private final UpdateStateService updateStateService;
	private final ChopsProductManifestKey currentProductVersion;
	private final DiscoveryResult discoveryResult;
	private final DiscoveryCallback callback;
	private final ManifestFetcherService manifestFetcherService;
	private final ChopsEnvironment environment;

	public DiscoveryPhase(ChopsEnvironment environment,
			ChopsProductManifestKey currentProductVersion,
			DiscoveryCallback callback, UpdateStateService updateStateService,
			ManifestFetcherService fetcher) {
		this.updateStateService = updateStateService;
		this.currentProductVersion = currentProductVersion;
		discoveryResult = new DiscoveryResult(currentProductVersion);

		this.callback = callback;
		manifestFetcherService = fetcher;
		this.environment = environment;

	}

	@Override
	public void run() {
		try {
			actualRun();
		} catch (InterruptedException e) {
			log.warn("Discovery cancelled", e);
			setError(DiscoveryCallback.DiscoveryState.FAILED, e);
		} catch (Throwable t) {
			log.warn("Discovery failed", t);
			setError(DiscoveryCallback.DiscoveryState.FAILED, t);
		} finally {
			LockingUtil.globalChopsUnlock(LockingUtil.DISCOVERY);
		}
		// try and wrap up as nice as possible, do final callbacks
		try {
			// The result and a COMPLETED state change are reported even after a failure, and
			// onFailed follows only when setError recorded a state. The lock was already released
			// in the finally block above, so it is free while these callbacks run.
			if (finalState == null) {
				finalState = DiscoveryCallback.DiscoveryState.COMPLETED;
			}
			callback.onUpdateAnalysisCompleted(discoveryResult);
			callback.onStateChange(DiscoveryCallback.DiscoveryState.COMPLETED);
			if (finalState != DiscoveryCallback.DiscoveryState.COMPLETED) {
				callback.onFailed();
			}
		} catch (Throwable t) {
			log.error("Final callbacks failed", t);
		}
		log.info("DiscoveryPhase.run() done");
	}

	private DiscoveryCallback.DiscoveryState finalState;
	private Throwable finalException;

	/**
	 * The first state and the first exception recorded win, and later calls leave them unchanged.
	 * It may not be called once COMPLETED has been set, which run does only after actualRun has
	 * ended.
	 */
	public synchronized void setError(DiscoveryCallback.DiscoveryState state, Throwable t) {
		Preconditions.checkArgument(state != DiscoveryCallback.DiscoveryState.COMPLETED);
		Preconditions.checkArgument(t != null);
		Preconditions.checkArgument(state != null);
		Preconditions.checkState(finalState != DiscoveryCallback.DiscoveryState.COMPLETED);
		if (finalState == null) {
			finalState = state;
		}
		if (finalException == null) {
			finalException = t;
		}
	}

	private void actualRun() throws IOException, InterruptedException {
		log.info("DiscoveryPhase.run() starting");
		callback.onStateChange(DiscoveryCallback.DiscoveryState.DISCOVERING);
		ChopsVersionsKey versionsKey = new ChopsVersionsKey(
				currentProductVersion.getProduct());

		// All three models are built before any completeRemaining call, because reportProgress reads
		// every one of them.
		currentlyInstalledUpdateModel = new UpdateProgressModel(10) {
			@Override
			protected void onSample() {
				reportProgress();
			}
		};
		// calculate sideload size
		long totalInstallBytes = 0;
		// The sideload model's size is the total byte length of all sideloadable files, e.g. files
		// of 300 and 700 bytes give 1000.
		for (File f : updateStateService
				.getSideLoadableFiles(currentProductVersion)) {
			totalInstallBytes += f.length();
		}
		sideloadUpdateModel = new UpdateProgressModel(totalInstallBytes) {
			@Override
			protected void onSample() {
				reportProgress();
			}
		};
		// Fixed sizes: the installed model is filled in one step, and the online model by the
		// timer below and then by completeRemaining.
		onlineDiscoveryUpdateModel = new UpdateProgressModel(10000) {
			@Override
			protected void onSample() {
				reportProgress();
			}
		};

		/*
		 * First read the currently installed packages
		 */
		ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> localDlcs = updateStateService
				.getInstalledManifests();
		discoveryResult.storeCurrentlyInstalledDlcs(localDlcs);
		callback.onInstalledDlcs(localDlcs);

		currentlyInstalledUpdateModel.completeRemaining();
		callback.onStateChange(DiscoveryCallback.DiscoveryState.INSTALLED_COMPLETED);

		/*
		 * Then fetch the versions manifest online
		 */

		Timer timer = new Timer();
		try {
			// NO_NET throws into the same catch as a failed fetch, so the result is marked offline
			// without touching the network and before the timer is scheduled.
			if (environment == ChopsEnvironment.NO_NET) {
				throw new RuntimeException(
						"Networking not allowed, running under NO_NET environment");
			}
			// Every second the online model advances by 5% of what remains, so it creeps toward
			// done without reaching it: 10000 remaining gives 500, then 475 from 9500, and so on.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					onlineDiscoveryUpdateModel
							.onProcessedBytes((long) (onlineDiscoveryUpdateModel
									.getReadySample().getBytesRemaining() * 0.05));
				}
			}, 0, 1000);
			ChopsVersions versions = manifestFetcherService
					.findManifest(versionsKey);
			timer.cancel();
			discoveryResult.storeManifest(versions);

		} catch (RuntimeException e) {
			timer.cancel();
			// could not get the versions manifest, so we can just use the
			// locally installed ones. So warn, but no
			// need to do anything else, really.
			discoveryResult.setOffline(true);
			log.warn(
					"Could not fetch versions manifest. We are probably not connected to the network.",
					e);
			callback.onError(DiscoveryCallback.DiscoveryError.RESOURCE_NOT_FOUND);
		}
		// Called on both the success path and the offline path, so the online share is completed
		// either way.
		onlineDiscoveryUpdateModel.completeRemaining();

		/*
		 * Then collect the available sideloadable packages
		 */

		List<SideLoadablePackage> sideLoadablePackages = updateStateService
				.getSideLoadablePackages(sideloadUpdateModel,
						currentProductVersion);
		sideloadUpdateModel.completeRemaining();
		log.info("sideloadable local packages {}", sideLoadablePackages);
		for (SideLoadablePackage p : sideLoadablePackages) {
			discoveryResult.storeManifestFromSideloadable(p);
		}

	}

	private UpdateProgressModel sideloadUpdateModel;
	private UpdateProgressModel currentlyInstalledUpdateModel;
	private UpdateProgressModel onlineDiscoveryUpdateModel;

	/**
	 * Invoked from each model's onSample hook, and reads the latest ready sample of all three
	 * models.
	 */
	private void reportProgress() {
		UpdateProgressSample installSample = currentlyInstalledUpdateModel
				.getReadySample();
		UpdateProgressSample sideloadSample = sideloadUpdateModel
				.getReadySample();
		UpdateProgressSample onlineSample = onlineDiscoveryUpdateModel
				.getReadySample();

		// not the real completion speed, but decent approximation
		log.info("Discovery completion stage changed: install {} sideload {} online {}", installSample.getPercentage(), sideloadSample.getPercentage(), onlineSample.getPercentage());

		// The weights 0.1, 0.5 and 0.4 sum to 1, so install 100, sideload 0 and online 50 give 10
		// + 0 + 20 = 30; Math.min caps the rounded value at 100.
		float completion = 0.1f * installSample.getPercentage() + 0.5f
				* sideloadSample.getPercentage() + 0.4f
				* onlineSample.getPercentage();

		callback.onDiscoveryProgress(Math.min(100, Math.round(completion)));
	}
}
