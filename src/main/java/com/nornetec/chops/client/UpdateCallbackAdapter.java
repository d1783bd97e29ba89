/*
 * Empty UpdateCallback, so a listener overrides only what it watches; one that ignores
 * onUpdateFailed still sees UPDATE_NOT_POSSIBLE through onStateChange.
 */
package com.nornetec.chops.client;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;

/** Does nothing on each callback; subclasses override what they need. */
public class UpdateCallbackAdapter implements UpdateCallback {
	@Override
	public void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UpdateState state) {
	}

	@Override
	public void onUpdateProgress(ChopsDlcManifest<DisembodiedChunk> dlc, int percentCompleted,
			double secondsRemaining, double bytesPerSecond) {
	}

	@Override
	public void onUpdateFailed(ChopsDlcManifest<DisembodiedChunk> dlc, Throwable t) {
	}
}
