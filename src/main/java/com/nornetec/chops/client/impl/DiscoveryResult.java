/*
 * Gathers what discovery stores through the package-private store methods: the installed
 * manifests, the versions manifest, the offline flag and the side-load packages. It then answers
 * lookups over all of them. getManifest resolves a key by looking online first, then in side-load
 * packages, then among installed DLCs. getDlcChain and getCurrentProductUpdateInfo build on that
 * lookup. Every method that touches the shared fields synchronizes on the instance, so stores and
 * reads never interleave.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsVersions;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.model.SideLoadablePackage;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.nornetec.chops.values.ChopsProductManifestKey;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * What a discovery found: the installed DLCs, the versions manifest (unless offline) and the
 * side-load packages, and from them what each DLC of the product can be updated to.
 */
public class DiscoveryResult {
	private final ChopsProductManifestKey product;
	/**
	 * Starts empty, so isInstalled and getManifest answer false and null before
	 * storeCurrentlyInstalledDlcs runs.
	 */
	private ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> installed = ImmutableMap.of();
	/**
	 * Stays null until storeManifest runs, for example while offline; getManifest and
	 * getCurrentProductUpdateInfo check for that.
	 */
	private ChopsVersions versions;
	private boolean offline;
	/**
	 * A TreeMap, so the key set iterates in key order; storing a second package with the same
	 * manifest key replaces the first.
	 */
	private final Map<ChopsDlcKey, SideLoadablePackage> sideloadable = new TreeMap<>();

	public DiscoveryResult(ChopsProductManifestKey product) {
		this.product = product;
	}

	/**
	 * Package-private: only discovery code in this package fills the result, and synchronized so
	 * it does not interleave with the public reads.
	 */
	synchronized void storeCurrentlyInstalledDlcs(
			ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> installed) {
		this.installed = installed;
	}

	synchronized void storeManifest(ChopsVersions versions) {
		this.versions = versions;
	}

	synchronized void setOffline(boolean offline) {
		this.offline = offline;
	}

	/** True when the versions manifest could not be had. */
	public synchronized boolean isOffline() {
		return offline;
	}

	synchronized void storeManifestFromSideloadable(SideLoadablePackage p) {
		sideloadable.put(p.getManifest().getKey(), p);
	}

	/** The manifest of a DLC version found online, side-loadable or installed; null if none. */
	public synchronized ChopsDlcManifest<DisembodiedChunk> getManifest(ChopsDlcKey key) {
		// Online wins over side-load, and side-load wins over installed, so a key present in
		// several places yields the versions manifest's copy.
		if (versions != null && versions.getManifests().containsKey(key)) {
			return versions.getManifests().get(key);
		}
		if (sideloadable.containsKey(key)) {
			return sideloadable.get(key).getManifest();
		}
		return installed.get(key);
	}

	public synchronized boolean isInstalled(ChopsDlcKey key) {
		return installed.containsKey(key);
	}

	/**
	 * The DLC version and, transitively, the DLC versions it depends on, the requested one first.
	 *
	 * @throws IllegalArgumentException when one of them is unknown
	 */
	public synchronized ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> getDlcChain(
			ChopsDlcKey key) {
		Map<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> chain = new LinkedHashMap<>();
		addToChain(key, chain);
		return ImmutableMap.copyOf(chain);
	}

	private void addToChain(ChopsDlcKey key, Map<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> chain) {
		// Skipping keys already in the chain keeps each key once and ends the recursion on cyclic
		// dependencies. Example: A depends on B and C, and B on C, giving A, B, C in insertion
		// order.
		if (chain.containsKey(key)) {
			return;
		}
		ChopsDlcManifest<DisembodiedChunk> manifest = getManifest(key);
		// A missing dependency also throws, even when the requested key itself is known.
		Preconditions.checkArgument(manifest != null, "unknown dlc %s", key);
		chain.put(key, manifest);
		for (ChopsDlcKey dependency : manifest.getDependencies()) {
			addToChain(dependency, chain);
		}
	}

	/** Whether every one of the DLC versions is in a side-load package. */
	public synchronized boolean isSideloadable(Set<ChopsDlcKey> keys) {
		// An empty set gives true.
		return sideloadable.keySet().containsAll(keys);
	}

	public synchronized SideLoadablePackage getSideLoadablePackage(ChopsDlcKey key) {
		return sideloadable.get(key);
	}

	/**
	 * The target is the version the versions manifest gives the product's version, or when it
	 * gives none (offline, or not listed) the newest side-load package of the DLC. Never null.
	 */
	public synchronized UpdateInfo getCurrentProductUpdateInfo(ChopsDlcToProductBindingKey binding) {
		String name = binding.getDlcName();
		// The newest installed version of this DLC name, or null when none is installed.
		ChopsDlcKey installedKey = newest(installed.keySet(), name);
		ChopsDlcKey target = versions == null ? null
				: newest(versions.getDlcKeys(product.getVersion()), name);
		// The side-load fallback is taken when the versions manifest is missing or lists no
		// version of this name for the product's version.
		if (target == null) {
			target = newest(sideloadable.keySet(), name);
		}
		UpdateType type;
		if (target == null) {
			// Example: installed v3 and target v5 gives UPDATE, target v2 gives ROLLBACK, target
			// v3 gives NO_UPDATE; no target and nothing installed gives UNKNOWN.
			type = installedKey == null ? UpdateType.UNKNOWN : UpdateType.NO_UPDATE;
		} else if (installedKey == null) {
			type = UpdateType.NEW;
		} else if (target.getVersion() == installedKey.getVersion()) {
			type = UpdateType.NO_UPDATE;
		} else {
			type = target.getVersion() > installedKey.getVersion() ? UpdateType.UPDATE
					: UpdateType.ROLLBACK;
		}
		// The flag is true whenever the exact target key has a package, even when that target came
		// from the versions manifest.
		return new UpdateInfo(type, installedKey, target,
				target != null && sideloadable.containsKey(target));
	}

	/**
	 * Not synchronized itself; the lock is taken inside getManifest, which resolves the target
	 * through the same online, side-load, installed order.
	 */
	public ChopsDlcManifest<DisembodiedChunk> getTargetManifest(UpdateInfo info) {
		return getManifest(info.getTargetDlcKey());
	}

	/**
	 * A linear scan; among equal versions the first one met is kept, and no key of that name gives
	 * null.
	 */
	private static ChopsDlcKey newest(Collection<ChopsDlcKey> keys, String name) {
		ChopsDlcKey newest = null;
		for (ChopsDlcKey key : keys) {
			if (key.getName().equals(name) && (newest == null || key.getVersion() > newest.getVersion())) {
				newest = key;
			}
		}
		return newest;
	}

	@Override
	public synchronized String toString() {
		return MoreObjects.toStringHelper(this).addValue(product).add("installed", installed.keySet())
				.add("offline", offline).add("sideloadable", sideloadable.keySet()).toString();
	}
}
