/*
 * Immutable, JSON-mapped chunk that carries only the hash and length listed in a manifest.
 * FileSystemChunk ties the same hash to bytes in a local file.
 */
package com.nornetec.chops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/** A chunk as a manifest describes it: hash and length, not yet bound to bytes anywhere. */
public final class DisembodiedChunk implements Chunk {
	private final String hash;
	private final long length;

	@JsonCreator
	public DisembodiedChunk(@JsonProperty("hash") String hash, @JsonProperty("length") long length) {
		this.hash = hash;
		this.length = length;
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public long getLength() {
		return length;
	}

	@Override
	public String toString() {
		// Prints the hash, then the length.
		return MoreObjects.toStringHelper(this).addValue(hash).addValue(length).toString();
	}
}
