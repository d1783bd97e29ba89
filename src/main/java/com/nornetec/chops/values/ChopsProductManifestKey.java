/*
 * Immutable pair of product name and version. Only toString is overridden, so equality is Object
 * identity: two keys with the same fields are different map keys.
 */
package com.nornetec.chops.values;

import com.google.common.base.MoreObjects;

/** One version of a product, whose DLCs the versions manifest lists. */
public final class ChopsProductManifestKey {
	private final String product;
	private final String version;

	public ChopsProductManifestKey(String product, String version) {
		this.product = product;
		this.version = version;
	}

	public String getProduct() {
		return product;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		// Both values print unlabeled inside the class name's braces.
		return MoreObjects.toStringHelper(this).addValue(product).addValue(version).toString();
	}
}
