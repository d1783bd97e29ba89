/*
 * Contract for hashing chunk bytes and for checking a file-backed chunk against its recorded hash.
 */
package com.nornetec.chops.service;

import com.nornetec.chops.model.FileSystemChunk;

import java.io.IOException;

/** Computes and checks chunk hashes. */
public interface ChunkHashService {
	String getHash(byte[] data);

	/** Whether the bytes the chunk points at are there and match its hash. */
	boolean isValid(FileSystemChunk chunk) throws IOException;
}
