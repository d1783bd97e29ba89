/*
 * Runnable template for a phase over a chain of DLC keys. run resolves each key to its manifest
 * through the DiscoveryResult, hands it to the subclass's process and records the DLCs that
 * finish. The subclass supplies process, onCompleted and onFailed, and run calls the two callbacks
 * only after the loop has ended.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works through the DLCs of a chain one at a time and stops at the first that fails. The DLC locks
 * of the chain are released before the final callbacks: each completed DLC, then the failed one.
 */
abstract class AbstractDlcChainPhase implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(AbstractDlcChainPhase.class);

	protected final ImmutableSet<ChopsDlcKey> keys;
	protected final DiscoveryResult discoveryResult;

	AbstractDlcChainPhase(Collection<ChopsDlcKey> keys, DiscoveryResult discoveryResult) {
		// The copy keeps the order of the given collection and drops repeated keys, so each DLC is
		// processed once.
		this.keys = ImmutableSet.copyOf(keys);
		this.discoveryResult = discoveryResult;
	}

	/** Does this phase's work on one DLC of the chain. */
	protected abstract void process(ChopsDlcManifest<DisembodiedChunk> dlc) throws Exception;

	protected abstract void onCompleted(ChopsDlcManifest<DisembodiedChunk> dlc);

	/** The DLC whose processing threw; the DLCs after it were not started. */
	protected abstract void onFailed(ChopsDlcManifest<DisembodiedChunk> dlc, Throwable failure);

	@Override
	public void run() {
		List<ChopsDlcManifest<DisembodiedChunk>> completed = new ArrayList<>();
		// Holds the manifest in progress and is reset to null after each success, so a non-null
		// value after the loop marks the DLC that failed.
		ChopsDlcManifest<DisembodiedChunk> current = null;
		Throwable failure = null;
		try {
			for (ChopsDlcKey key : keys) {
				current = discoveryResult.getManifest(key);
				process(current);
				completed.add(current);
				current = null;
			}
		} catch (Throwable t) {
			// Catching Throwable means errors and runtime exceptions also end the chain instead of
			// escaping run.
			log.warn(getClass().getSimpleName() + " of " + current + " ended", t);
			failure = t;
		} finally {
			// Unlocks the locks of every key in the chain, whether its DLC completed, failed or
			// was never started.
			for (ChopsLock lock : LockingUtil.getLocksForDlcKeys(keys)) {
				LockingUtil.globalChopsUnlock(lock);
			}
		}
		for (ChopsDlcManifest<DisembodiedChunk> dlc : completed) {
			onCompleted(dlc);
		}
		// A throw from getManifest leaves current null, so onFailed is called only when process
		// threw.
		if (current != null) {
			onFailed(current, failure);
		}
	}
}
