/*
 * Immutable, JSON-mapped description of one DLC file as an ordered chunk list; the file's bytes
 * are its chunks' bytes joined in list order.
 */
package com.nornetec.chops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * One file of a DLC: its path inside the DLC directory and its chunks in order. Each chunk starts
 * where the one before it ends.
 */
public final class ChopsFile<C extends Chunk> {
	private final String path;
	private final ImmutableList<C> chunks;

	@JsonCreator
	public ChopsFile(@JsonProperty("path") String path, @JsonProperty("chunks") List<C> chunks) {
		this.path = path;
		// A missing chunks property becomes an empty list, which gives a zero-length file.
		this.chunks = chunks == null ? ImmutableList.<C>of() : ImmutableList.copyOf(chunks);
	}

	public String getPath() {
		return path;
	}

	public ImmutableList<C> getChunks() {
		return chunks;
	}

	@JsonIgnore
	public long getLength() {
		long length = 0;
		for (C chunk : chunks) {
			length += chunk.getLength();
		}
		return length;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).addValue(path).add("chunks", chunks.size()).toString();
	}
}
