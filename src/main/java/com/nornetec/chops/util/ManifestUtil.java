/*
 * Static helpers that turn one or more DLC manifests into their keys, each built from the
 * manifest's name and version.
 */
package com.nornetec.chops.util;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public final class ManifestUtil {
	private ManifestUtil() {
	}

	/**
	 * Keys come out in list order with duplicates kept; an empty list gives an empty collection.
	 */
	public static Collection<ChopsDlcKey> getKeys(List<ChopsDlcManifest<DisembodiedChunk>> manifests) {
		ImmutableList.Builder<ChopsDlcKey> keys = ImmutableList.builder();
		for (ChopsDlcManifest<DisembodiedChunk> manifest : manifests) {
			keys.add(manifest.getKey());
		}
		return keys.build();
	}

	/**
	 * Wraps the single key in a one-element list so callers can treat one manifest like many.
	 */
	public static Collection<ChopsDlcKey> getKeys(ChopsDlcManifest<DisembodiedChunk> manifest) {
		return ImmutableList.of(manifest.getKey());
	}
}
