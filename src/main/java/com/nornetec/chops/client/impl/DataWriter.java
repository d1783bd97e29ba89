/*
 * Records where an operation puts its chunk: a DLC file and a byte offset, both fixed when built.
 * The chunk itself can be replaced afterwards through setChunk.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.Chunk;

/** Where an operation writes its chunk: a file of the DLC and the offset in it. */
public class DataWriter {
	private final ChopsFile<? extends Chunk> chopsFile;
	private final long offset;
	/**
	 * Not final, unlike the location: setChunk swaps the chunk while the file and offset stay the
	 * same.
	 */
	private Chunk chunk;

	public DataWriter(ChopsFile<? extends Chunk> chopsFile, long offset, Chunk chunk) {
		this.chopsFile = chopsFile;
		this.offset = offset;
		this.chunk = chunk;
	}

	public ChopsFile<? extends Chunk> getChopsFile() {
		return chopsFile;
	}

	public long getOffset() {
		return offset;
	}

	/** The chunk written here, as the operation holds it. */
	public Chunk getChunk() {
		return chunk;
	}

	public void setChunk(Chunk chunk) {
		this.chunk = chunk;
	}
}
