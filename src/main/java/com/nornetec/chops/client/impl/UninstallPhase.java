/*
 * Uninstalls a chain of DLCs through AbstractDlcChainPhase. The base class calls process for each
 * DLC and reports the outcome through onCompleted or onFailed, which map it to UninstallCallback
 * states. synchronousInitialization must pass first: every requested key has to be installed. Work
 * on disk goes through a FileSystemUpdateStateService built on the filestore path alone.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.client.UninstallCallback;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.service.impl.FileSystemUpdateStateService;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes installed DLCs: the installed manifest first, then each file it lists (a file that
 * cannot be removed is reported and the rest go on), the directories left empty, and any
 * unfinished update.
 */
class UninstallPhase extends AbstractDlcChainPhase {
	private static final Logger log = LoggerFactory.getLogger(UninstallPhase.class);

	private final UninstallCallback callback;
	private final FileSystemUpdateStateService updateStateService;

	UninstallPhase(DiscoveryResult discoveryResult, Collection<ChopsDlcKey> keys,
			UninstallCallback callback, File filestorePath) {
		super(keys, discoveryResult);
		this.callback = callback;
		// Only the filestore path is given; this phase uses just the directory lookup and the
		// removal of manifests and update state.
		this.updateStateService = new FileSystemUpdateStateService(filestorePath, null, null, null);
	}

	/** False when one of the DLC versions is not installed. */
	boolean synchronousInitialization() {
		// All keys are checked before anything is removed, so one missing key stops the whole
		// batch; only the first missing key is logged.
		for (ChopsDlcKey key : keys) {
			if (!discoveryResult.isInstalled(key)) {
				log.warn("cannot uninstall {}: not installed", key);
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onCompleted(ChopsDlcManifest<DisembodiedChunk> dlc) {
		callback.onStateChange(dlc, UninstallCallback.UninstallState.COMPLETED);
	}

	@Override
	protected void onFailed(ChopsDlcManifest<DisembodiedChunk> dlc, Throwable failure) {
		// An interrupt becomes PREMATURE_EXIT, so a cancel is told apart from a real failure.
		callback.onStateChange(dlc, failure instanceof InterruptedException
				? UninstallCallback.UninstallState.PREMATURE_EXIT
				: UninstallCallback.UninstallState.FAILED);
	}

	@Override
	protected void process(ChopsDlcManifest<DisembodiedChunk> dlc) throws InterruptedException {
		callback.onStateChange(dlc, UninstallCallback.UninstallState.ANALYZING_INSTALLATION);
		// Removing the manifest before the files means a stop partway leaves the DLC recorded as
		// not installed, rather than as installed with files missing.
		updateStateService.removeInstalledManifest(dlc.getDlcName());
		File dlcRoot = new File(updateStateService.getDlcDirectory(), dlc.getDlcName());
		ImmutableList<ChopsFile<DisembodiedChunk>> files = dlc.getFiles();
		for (int i = 0; i < files.size(); i++) {
			// Checked before each file, so a cancel stops between files; Thread.interrupted also
			// clears the thread's interrupt flag.
			if (Thread.interrupted()) {
				throw new InterruptedException("uninstall cancelled");
			}
			File f = new File(dlcRoot, files.get(i).getPath());
			// Files already gone are skipped without a report. A failed delete is reported with
			// its index and the total, for example 2 and 10 for the third of ten files.
			if (f.exists() && !f.delete()) {
				callback.onError(dlc, files.get(i).getPath(), i, files.size(),
						UninstallCallback.UninstallError.FILE_DELETE_FAILED);
			}
		}
		deleteEmptyDirectories(dlcRoot);
		updateStateService.removeUpdateState(dlc.getDlcName());
	}

	/**
	 * Depth-first, children before their parent. File.delete fails on a non-empty directory, so
	 * only directories left empty go, and files inside are untouched. A null from listFiles counts
	 * as no children.
	 */
	private static void deleteEmptyDirectories(File dir) {
		File[] children = dir.listFiles();
		for (File child : children == null ? new File[0] : children) {
			if (child.isDirectory()) {
				deleteEmptyDirectories(child);
			}
		}
		dir.delete();
	}
}
