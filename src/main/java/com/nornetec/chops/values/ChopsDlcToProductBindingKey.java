/*
 * Value key that names a DLC by its name alone. Two keys with the same name are equal and hash
 * alike, so they find the same entry in hashed collections.
 */
package com.nornetec.chops.values;

import com.google.common.base.MoreObjects;

/**
 * Binds a product's DLC slot to the DLC of that name, whatever version of it is installed or
 * offered.
 */
public final class ChopsDlcToProductBindingKey {
	private final String dlcName;

	public ChopsDlcToProductBindingKey(String dlcName) {
		this.dlcName = dlcName;
	}

	public String getDlcName() {
		return dlcName;
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test makes a null or foreign argument return false. A key built with a
		// null name throws NullPointerException from both equals and hashCode.
		return obj instanceof ChopsDlcToProductBindingKey
				&& dlcName.equals(((ChopsDlcToProductBindingKey) obj).dlcName);
	}

	@Override
	public int hashCode() {
		return dlcName.hashCode();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).addValue(dlcName).toString();
	}
}
