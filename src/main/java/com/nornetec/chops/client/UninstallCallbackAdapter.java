/*
 * Empty UninstallCallback, extended by listeners that need only state changes or only errors; both
 * methods ignore all their arguments.
 */
package com.nornetec.chops.client;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;

/** Does nothing on each callback; subclasses override what they need. */
public class UninstallCallbackAdapter implements UninstallCallback {
	@Override
	public void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UninstallState state) {
	}

	@Override
	public void onError(ChopsDlcManifest<DisembodiedChunk> dlc, String filename, int index, int count,
			UninstallError error) {
	}
}
