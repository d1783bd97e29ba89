/*
 * Declares the engine's operations. Update and uninstall both take a DiscoveryResult, so a
 * discovery must have completed before either runs. An update answers with the requested keys that
 * were started. shutdown stops whatever these methods started.
 */
package com.nornetec.chops.client;

import com.nornetec.chops.client.impl.DiscoveryResult;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

/**
 * The download engine. Each start method runs its work on a background thread and reports
 * through the callback; an update or uninstall works on the DLCs of a discovery result.
 */
public interface ChopsClient {
	/**
	 * @throws IllegalStateException when any engine lock is held (discovery, update or uninstall
	 *             running)
	 */
	void startDiscovery(DiscoveryCallback callback);

	/**
	 * Installs or updates each DLC to the version of the given key, with the DLCs it depends on.
	 *
	 * @return the requested keys that were started; empty when the request was refused
	 */
	ImmutableSet<ChopsDlcKey> startUpdate(DiscoveryResult discoveryResult,
			Collection<ChopsDlcKey> dlcsToDownload, UpdateCallback updateCallback);

	/**
	 * @param recheckIntegrity check the hash of every chunk already on the device before using it
	 */
	ImmutableSet<ChopsDlcKey> startUpdate(DiscoveryResult discoveryResult,
			Collection<ChopsDlcKey> dlcsToDownload, UpdateCallback updateCallback, boolean recheckIntegrity);

	/**
	 * Takes the keys to remove and, like the update methods, answers with an immutable set of DLC
	 * keys.
	 */
	ImmutableSet<ChopsDlcKey> startUninstall(DiscoveryResult discoveryResult,
			Collection<ChopsDlcKey> dlcsToUninstall, UninstallCallback callback);

	/** Interrupts all running work and waits for it to end; false if the wait was interrupted. */
	boolean shutdown();
}
