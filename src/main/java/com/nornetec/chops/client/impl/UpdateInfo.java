/*
 * Carries the result of DiscoveryResult.getCurrentProductUpdateInfo: the update type together with
 * the installed and target keys it was derived from, and the side-load flag.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.base.MoreObjects;

/**
 * What a discovery offers for one DLC of the product: the installed version, the version to go
 * to (null when none is offered) and whether that comes from the side-load folder.
 */
public class UpdateInfo {
	/**
	 * Set by comparing the versions of the installed and target keys.
	 */
	private final UpdateType updateType;
	private final ChopsDlcKey installedDlcKey;
	private final ChopsDlcKey targetDlcKey;
	/**
	 * True only when the target key itself is in a side-load package.
	 */
	private final boolean sideloadable;

	public UpdateInfo(UpdateType updateType, ChopsDlcKey installedDlcKey, ChopsDlcKey targetDlcKey,
			boolean sideloadable) {
		this.updateType = updateType;
		this.installedDlcKey = installedDlcKey;
		this.targetDlcKey = targetDlcKey;
		this.sideloadable = sideloadable;
	}

	public UpdateType getUpdateType() {
		return updateType;
	}

	/** Null when the DLC is not installed. */
	public ChopsDlcKey getInstalledDlcKey() {
		return installedDlcKey;
	}

	/**
	 * When null, the type is UNKNOWN if nothing is installed, or NO_UPDATE if something is.
	 */
	public ChopsDlcKey getTargetDlcKey() {
		return targetDlcKey;
	}

	public boolean isSideloadable() {
		return sideloadable;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("type", updateType).add("installed", installedDlcKey)
				.add("target", targetDlcKey).add("sideloadable", sideloadable).toString();
	}
}
