/*
 * Hashes with Guava's SHA-256, whose HashCode text is lower-case hex. A file chunk is checked by
 * reading exactly its byte range and comparing the hash of those bytes.
 */
package com.nornetec.chops.service.impl;

import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.service.ChunkHashService;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Chunk hashes are lower-case hexadecimal SHA-256 of the chunk's bytes. */
public class ChunkHashServiceImpl implements ChunkHashService {

	@Override
	public String getHash(byte[] data) {
		return Hashing.sha256().hashBytes(data).toString();
	}

	@Override
	public boolean isValid(FileSystemChunk chunk) throws IOException {
		// A missing file or a file that is too short gives false rather than an exception, e.g. a
		// 100-byte file cannot hold a 60-byte chunk at offset 50.
		if (!chunk.getFile().isFile()
				|| chunk.getFile().length() < chunk.getStartOffsetInFile() + chunk.getLength()) {
			return false;
		}
		// The whole chunk is read into one array, so its length must fit in an int.
		byte[] data = new byte[(int) chunk.getLength()];
		try (RandomAccessFile in = new RandomAccessFile(chunk.getFile(), "r")) {
			in.seek(chunk.getStartOffsetInFile());
			in.readFully(data);
		}
		// The comparison is exact, so a recorded hash in upper case never matches.
		return getHash(data).equals(chunk.getHash());
	}
}
