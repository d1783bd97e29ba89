/*
 * Result of reading one side-load package file: the manifest from its first line and, for each
 * distinct chunk hash, a FileSystemChunk pointing into that same package file.
 * FileSystemUpdateStateService.readPackage builds it only after every chunk has passed its hash
 * check.
 */
package com.nornetec.chops.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.io.File;

/**
 * A DLC package file in the side-load folder: the DLC manifest and, for each chunk hash, where
 * its bytes lie in the package file.
 */
public final class SideLoadablePackage {
	private final File file;
	private final ChopsDlcManifest<DisembodiedChunk> manifest;
	/**
	 * Keyed by chunk hash; a hash that occurs several times in the manifest maps to its first
	 * occurrence in the file.
	 */
	private final ImmutableMap<String, FileSystemChunk> chunks;

	public SideLoadablePackage(File file, ChopsDlcManifest<DisembodiedChunk> manifest,
			ImmutableMap<String, FileSystemChunk> chunks) {
		this.file = file;
		this.manifest = manifest;
		this.chunks = chunks;
	}

	public File getFile() {
		return file;
	}

	public ChopsDlcManifest<DisembodiedChunk> getManifest() {
		return manifest;
	}

	public ImmutableMap<String, FileSystemChunk> getChunks() {
		return chunks;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).addValue(file).addValue(manifest).toString();
	}
}
