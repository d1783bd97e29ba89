/*
 * Declares the listener that a discovery run reports to: state changes, progress as a percentage,
 * the installed DLC manifests, an error kind and the final DiscoveryResult. DiscoveryState groups
 * its values two ways, as the idle set and as the terminal pair.
 */
package com.nornetec.chops.client;

import com.nornetec.chops.client.impl.DiscoveryResult;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Set;

public interface DiscoveryCallback {

	enum DiscoveryState {
		NOT_STARTED, DISCOVERY_ABOUT_TO_START, DISCOVERING, INSTALLED_COMPLETED, FAILED, COMPLETED;

		/** No discovery runs in these states. */
		public static final Set<DiscoveryState> IDLE_STATES = Sets.immutableEnumSet(NOT_STARTED,
				FAILED, COMPLETED);

		/**
		 * True only for FAILED and COMPLETED, so NOT_STARTED is idle without being terminal.
		 */
		public boolean isTerminalState() {
			return this == FAILED || this == COMPLETED;
		}
	}

	enum DiscoveryError {
		/** The versions manifest could not be had; the result holds only local packages. */
		RESOURCE_NOT_FOUND
	}

	void onStateChange(DiscoveryState state);

	void onDiscoveryProgress(int percentage);

	/**
	 * Maps each installed DLC key to its manifest of chunks.
	 */
	void onInstalledDlcs(ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> installed);

	void onError(DiscoveryError error);

	/** Called once at the end, also after a failure (then with what was found). */
	void onUpdateAnalysisCompleted(DiscoveryResult result);

	/** Called after the final COMPLETED state when discovery failed. */
	void onFailed();
}
