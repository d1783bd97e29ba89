/*
 * Supplies an empty body for all six DiscoveryCallback methods, so a listener can be an anonymous
 * subclass that overrides only the calls it watches. A method added to the interface needs an
 * empty body here too, or every subclass stops compiling.
 */
package com.nornetec.chops.client;

import com.nornetec.chops.client.impl.DiscoveryResult;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.collect.ImmutableMap;

/** Does nothing on each callback; subclasses override what they need. */
public class DiscoveryCallbackAdapter implements DiscoveryCallback {
	@Override
	public void onStateChange(DiscoveryState state) {
	}

	@Override
	public void onDiscoveryProgress(int percentage) {
	}

	@Override
	public void onInstalledDlcs(ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> installed) {
	}

	@Override
	public void onError(DiscoveryError error) {
	}

	@Override
	public void onUpdateAnalysisCompleted(DiscoveryResult result) {
	}

	@Override
	public void onFailed() {
	}
}
