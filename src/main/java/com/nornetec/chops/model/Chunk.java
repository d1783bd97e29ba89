/*
 * Common view of a chunk, by content hash and byte length, whatever holds its bytes.
 */
package com.nornetec.chops.model;

/** A run of bytes of a DLC file, known by the hash of its content. */
public interface Chunk {
	String getHash();

	long getLength();
}
