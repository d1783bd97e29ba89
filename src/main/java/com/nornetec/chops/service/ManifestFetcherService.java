package com.nornetec.chops.service;

import com.nornetec.chops.model.Chunk;
import com.nornetec.chops.model.ChopsVersions;
import com.nornetec.chops.values.ChopsVersionsKey;

import java.io.File;
import java.io.IOException;

/** Gets manifests and chunks from the content server. */
public interface ManifestFetcherService {
	/**
	 * The product's versions manifest with the manifests of the DLCs it lists.
	 *
	 * @throws RuntimeException when the server cannot be reached or answers with an error
	 */
	ChopsVersions findManifest(ChopsVersionsKey key);

	/** Stores the chunk's bytes, as the server sends them, in {@code target}. */
	void downloadChunk(Chunk chunk, File target) throws IOException, InterruptedException;
}
