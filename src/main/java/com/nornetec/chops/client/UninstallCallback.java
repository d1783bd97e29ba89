/*
 * Listener for uninstall runs in which every call names the DLC manifest it concerns, so one
 * listener can follow several DLCs. FILE_DELETE_FAILED is the only error kind it can receive.
 */
package com.nornetec.chops.client;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;

/**
 * Reports an uninstall: UNINSTALL_ABOUT_TO_START when accepted, then per DLC
 * ANALYZING_INSTALLATION and COMPLETED; FAILED on an error, PREMATURE_EXIT on a cancel.
 */
public interface UninstallCallback {

	enum UninstallState {
		UNINSTALL_ABOUT_TO_START, ANALYZING_INSTALLATION, FAILED, PREMATURE_EXIT, COMPLETED
	}

	enum UninstallError {
		FILE_DELETE_FAILED
	}

	void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UninstallState state);

	/** A file (number {@code index} of {@code count}) could not be removed. */
	void onError(ChopsDlcManifest<DisembodiedChunk> dlc, String filename, int index, int count,
			UninstallError error);
}
