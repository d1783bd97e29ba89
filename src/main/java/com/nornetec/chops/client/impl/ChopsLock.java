/*
 * A lock identity made of a name, with value equality, so two locks with the same name count as
 * the same lock in hashed collections.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.base.MoreObjects;

public final class ChopsLock {
	public final String lockName;

	ChopsLock(String lockName) {
		this.lockName = lockName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return this.lockName.equals(((ChopsLock) obj).lockName);
	}

	@Override
	public int hashCode() {
		return lockName.hashCode();
	}

	/**
	 * Keyed by dlc name only, so keys that share a name map to one lock.
	 */
	public ChopsLock(ChopsDlcKey dlcKey) {
		this.lockName = dlcKey.getName();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).addValue(lockName).toString();
	}

}
