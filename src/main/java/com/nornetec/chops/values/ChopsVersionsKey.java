/*
 * Immutable holder of one product name. Without equals or hashCode, two keys for the same product
 * are not equal.
 */
package com.nornetec.chops.values;

import com.google.common.base.MoreObjects;

/** Names the versions manifest of one product on the content server. */
public final class ChopsVersionsKey {
	private final String product;

	public ChopsVersionsKey(String product) {
		this.product = product;
	}

	public String getProduct() {
		return product;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).addValue(product).toString();
	}
}
