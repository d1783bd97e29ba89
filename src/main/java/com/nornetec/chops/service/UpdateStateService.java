/*
 * Contract for everything the updater keeps on the device: installed manifests keyed by DLC
 * version, per-DLC update state with its downloaded chunks, and side-load packages. Installed
 * records, update state and downloads are kept per DLC name, so each DLC has at most one installed
 * manifest and one unfinished update, whatever the version.
 */
package com.nornetec.chops.service;

import com.nornetec.chops.client.impl.UpdateProgressModel;
import com.nornetec.chops.client.impl.UpdateStateModel;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.model.SideLoadablePackage;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsProductManifestKey;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * What the client keeps on the device: the DLC directory, the manifests of the installed DLCs, the
 * state of unfinished updates with their downloaded chunks, and the side-load folder.
 */
public interface UpdateStateService {
	/** DLC files lie under {@code <dlc directory>/<dlc name>/}. */
	File getDlcDirectory();

	/**
	 * Keyed by name and version; empty when nothing is installed.
	 */
	ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> getInstalledManifests();

	/**
	 * Stored per DLC name, so installing a new version replaces the record of the old one.
	 */
	void storeInstalledManifest(ChopsDlcManifest<DisembodiedChunk> manifest) throws IOException;

	/**
	 * Removes only the record; the DLC's files are left alone.
	 */
	void removeInstalledManifest(String dlcName);

	/** The package files in the side-load folder. */
	Iterable<File> getSideLoadableFiles(ChopsProductManifestKey product);

	/**
	 * Reads the package files and checks every chunk against its hash, reporting the bytes read to
	 * {@code progress}. A package that cannot be read or holds a bad chunk is left out.
	 */
	List<SideLoadablePackage> getSideLoadablePackages(UpdateProgressModel progress,
			ChopsProductManifestKey product) throws IOException, InterruptedException;

	/** The saved state of an unfinished update of this DLC version, or a fresh one. */
	UpdateStateModel getUpdateState(ChopsDlcKey key);

	/**
	 * Saved per DLC name, so this replaces any saved state of another version of the same DLC.
	 */
	void storeUpdateState(UpdateStateModel state) throws IOException;

	/** Forgets the update state of the DLC and deletes the chunks downloaded for it. */
	void removeUpdateState(String dlcName);

	/** Where a chunk downloaded for the DLC is kept until the update completes. */
	File getDownloadFile(ChopsDlcKey key, String hash);
}
