/*
 * Immutable record that locates a chunk's bytes: the file, the start offset, the length and the
 * expected hash. ChunkHashServiceImpl.isValid reads the bytes from startOffsetInFile up to
 * startOffsetInFile + length and compares their hash, and side-load reading creates one of these
 * for each distinct hash in a package.
 */
package com.nornetec.chops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.io.File;

/** A chunk whose bytes lie in a local file, starting at an offset. */
public final class FileSystemChunk implements Chunk {
	private final File file;
	/**
	 * Bytes before this offset hold other data, e.g. a package's manifest line; a 100-byte line
	 * plus its newline puts the first chunk at 101.
	 */
	private final long startOffsetInFile;
	private final long length;
	private final String hash;

	@JsonCreator
	public FileSystemChunk(@JsonProperty("file") File file,
			@JsonProperty("startOffsetInFile") long startOffsetInFile,
			@JsonProperty("length") long length, @JsonProperty("hash") String hash) {
		this.file = file;
		this.startOffsetInFile = startOffsetInFile;
		this.length = length;
		this.hash = hash;
	}

	public File getFile() {
		return file;
	}

	public long getStartOffsetInFile() {
		return startOffsetInFile;
	}

	@Override
	public long getLength() {
		return length;
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).addValue(file).addValue(startOffsetInFile)
				.addValue(length).addValue(hash).toString();
	}
}
