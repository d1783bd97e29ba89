/*
 * Immutable, JSON-mapped record of one DLC version, generic in its chunk type so the same shape
 * can hold manifest chunks (DisembodiedChunk) or other chunk kinds. Jackson builds it through the
 * annotated constructor, and missing lists become empty lists, so the getters never return null
 * lists.
 */
package com.nornetec.chops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * What one version of a DLC holds: its files, and the other DLCs it needs installed beside it.
 * Installed, the files lie under {@code <dlc directory>/<dlcName>/}.
 */
public final class ChopsDlcManifest<C extends Chunk> {
	private final String dlcName;
	private final int version;
	private final ImmutableList<ChopsDlcKey> dependencies;
	private final ImmutableList<ChopsFile<C>> files;

	@JsonCreator
	public ChopsDlcManifest(@JsonProperty("dlcName") String dlcName,
			@JsonProperty("version") int version,
			@JsonProperty("dependencies") List<ChopsDlcKey> dependencies,
			@JsonProperty("files") List<ChopsFile<C>> files) {
		this.dlcName = dlcName;
		this.version = version;
		// Copying into an ImmutableList detaches the manifest from the caller's list; Guava's
		// copyOf rejects null elements with a NullPointerException.
		this.dependencies = dependencies == null ? ImmutableList.<ChopsDlcKey>of()
				: ImmutableList.copyOf(dependencies);
		this.files = files == null ? ImmutableList.<ChopsFile<C>>of() : ImmutableList.copyOf(files);
	}

	public String getDlcName() {
		return dlcName;
	}

	public int getVersion() {
		return version;
	}

	public ImmutableList<ChopsDlcKey> getDependencies() {
		return dependencies;
	}

	public ImmutableList<ChopsFile<C>> getFiles() {
		return files;
	}

	@JsonIgnore
	public ChopsDlcKey getKey() {
		return new ChopsDlcKey(dlcName, version);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).addValue(dlcName).addValue(version).toString();
	}
}
