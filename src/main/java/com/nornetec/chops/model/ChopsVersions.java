/*
 * Maps each product version string to the ordered DLC keys it needs, and can also carry the DLC
 * manifests for those keys. When Jackson parses it, only the versions map is filled through the
 * one-argument constructor and the manifests are empty. ManifestFetcherServiceImpl then builds a
 * second instance with the fetched manifests through the two-argument constructor.
 */
package com.nornetec.chops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * The versions manifest of a product: for each product version, the DLC versions it uses. The
 * fetcher adds the manifests of the listed DLCs.
 */
public final class ChopsVersions {
	private final ImmutableMap<String, ImmutableList<ChopsDlcKey>> versions;
	private final ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> manifests;

	@JsonCreator
	public ChopsVersions(@JsonProperty("versions") Map<String, List<ChopsDlcKey>> versions) {
		// Parsed JSON never carries manifests, so they start empty here.
		this(versions, ImmutableMap.<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>>of());
	}

	public ChopsVersions(Map<String, ? extends List<ChopsDlcKey>> versions,
			Map<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> manifests) {
		// Each list is copied, so later changes to the caller's lists do not reach this object; a
		// null versions map gives an empty map, while manifests must not be null.
		ImmutableMap.Builder<String, ImmutableList<ChopsDlcKey>> b = ImmutableMap.builder();
		if (versions != null) {
			for (Map.Entry<String, ? extends List<ChopsDlcKey>> e : versions.entrySet()) {
				b.put(e.getKey(), ImmutableList.copyOf(e.getValue()));
			}
		}
		this.versions = b.build();
		this.manifests = ImmutableMap.copyOf(manifests);
	}

	public ImmutableMap<String, ImmutableList<ChopsDlcKey>> getVersions() {
		return versions;
	}

	/** The DLC versions of one product version, empty when the manifest does not list it. */
	@JsonIgnore
	public ImmutableList<ChopsDlcKey> getDlcKeys(String productVersion) {
		// A product version the manifest does not list gives an empty list, never null.
		ImmutableList<ChopsDlcKey> keys = versions.get(productVersion);
		return keys == null ? ImmutableList.<ChopsDlcKey>of() : keys;
	}

	@JsonIgnore
	public ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> getManifests() {
		return manifests;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("versions", versions).toString();
	}
}
