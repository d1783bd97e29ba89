/*
 * Listener for update runs in which every call is tied to one DLC manifest. In the update phase,
 * onUpdateProgress is fed from a progress model over the bytes to fetch and write, and
 * onUpdateFailed gets the throwable that stopped that DLC.
 */
package com.nornetec.chops.client;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;

/**
 * Reports an update of each DLC of a request: UPDATE_ABOUT_TO_START (for the first requested DLC)
 * when the request is accepted, then per DLC ANALYZING_INSTALLATION, ANALYZING_UPDATE_JOBS,
 * DOWNLOADING_AND_UPDATING (when chunks are downloaded), UPDATING, REMOVING_OLD_FILES and COMPLETED.
 * A failure gives onUpdateFailed then UPDATE_NOT_POSSIBLE, a cancel gives CANCELLED.
 */
public interface UpdateCallback {

	enum UpdateState {
		UPDATE_ABOUT_TO_START, ANALYZING_INSTALLATION, WAITING_TO_START_UPDATE, ANALYZING_UPDATE_JOBS,
		UPDATING, DOWNLOADING_AND_UPDATING, REMOVING_OLD_FILES, CANCELLED, COMPLETED, UPDATE_NOT_POSSIBLE
	}

	enum DownloadProblem {
		DOWNLOAD_FAILED
	}

	void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UpdateState state);

	/**
	 * All three figures come from one UpdateProgressSample: its percentage, estimated seconds left
	 * and estimated bytes per second.
	 */
	void onUpdateProgress(ChopsDlcManifest<DisembodiedChunk> dlc, int percentCompleted,
			double secondsRemaining, double bytesPerSecond);

	void onUpdateFailed(ChopsDlcManifest<DisembodiedChunk> dlc, Throwable t);
}
