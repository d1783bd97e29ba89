/*
 * Immutable, JSON-mapped identity of one DLC version, used as the key of the installed, fetched
 * and side-loaded manifest maps. equals, hashCode and compareTo all use exactly name and version,
 * so sorted and hashed maps agree on which keys are the same.
 */
package com.nornetec.chops.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;

/**
 * One version of one DLC: its name and a version number that grows with each release. Keys order
 * by name, then version.
 */
public final class ChopsDlcKey implements Comparable<ChopsDlcKey> {
	private final String name;
	private final int version;

	@JsonCreator
	public ChopsDlcKey(@JsonProperty("name") String name, @JsonProperty("version") int version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}

	@Override
	public int compareTo(ChopsDlcKey o) {
		// Names compare as strings first, so (alpha, 9) sorts before (beta, 1); equal names then
		// compare versions as numbers, so 2 comes before 10.
		return ComparisonChain.start().compare(name, o.name).compare(version, o.version).result();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ChopsDlcKey)) {
			return false;
		}
		ChopsDlcKey other = (ChopsDlcKey) obj;
		// The name must not be null; a key with a null name throws a NullPointerException here and
		// in hashCode.
		return name.equals(other.name) && version == other.version;
	}

	@Override
	public int hashCode() {
		// A name hash h and version 3 give 31 * h + 3, with int overflow wrapping around.
		return 31 * name.hashCode() + version;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).addValue(name).addValue(version).toString();
	}
}
