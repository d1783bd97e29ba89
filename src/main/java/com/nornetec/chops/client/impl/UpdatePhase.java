/*
 * Gives AbstractUpdatePhase its chunk sources for a network update. findLocalChunks collects valid
 * downloads from the stored update state and then matching chunks of the installed files, keyed by
 * hash. fetchChunk downloads what is left and saves the state after each chunk. updateState is
 * loaded in findLocalChunks and written in fetchChunk, so findLocalChunks must run for a target
 * before any fetchChunk for it.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.client.UpdateCallback;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.chops.service.ChunkHashService;
import com.nornetec.chops.service.ManifestFetcherService;
import com.nornetec.chops.service.UpdateStateService;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates from the content server. Chunks are taken from the installed version and from the
 * downloads of an earlier, unfinished update where they can; the rest are downloaded and recorded
 * in the update state, so that a cancelled update goes on where it stopped.
 */
class UpdatePhase extends AbstractUpdatePhase {
	private static final Logger log = LoggerFactory.getLogger(UpdatePhase.class);

	private final ChopsEnvironment environment;
	private final ChopsServiceConfig serviceConfig;
	private final ManifestFetcherService manifestFetcherService;
	private final ChunkHashService chunkHashService;
	private final boolean recheckIntegrity;
	/**
	 * Loaded by findLocalChunks for the current target and extended by fetchChunk; null until
	 * findLocalChunks has run.
	 */
	private UpdateStateModel updateState;

	UpdatePhase(ChopsEnvironment environment, ChopsServiceConfig serviceConfig,
			UpdateStateService updateStateService, ManifestFetcherService manifestFetcherService,
			ChunkHashService chunkHashService, UpdateCallback callback, Collection<ChopsDlcKey> keys,
			DiscoveryResult discoveryResult, boolean recheckIntegrity) {
		super(updateStateService, callback, keys, discoveryResult);
		this.environment = environment;
		this.serviceConfig = serviceConfig;
		this.manifestFetcherService = manifestFetcherService;
		this.chunkHashService = chunkHashService;
		this.recheckIntegrity = recheckIntegrity;
	}

	/** False when the network may not be used or the DLC directory cannot be made. */
	boolean synchronousInitialization() {
		// Network permission is checked before the directory, so an update with the network off
		// never creates the directory.
		if (!environment.isNetUsageAllowed()) {
			log.warn("cannot download {}: network use is off", keys);
			return false;
		}
		File dlcDirectory = updateStateService.getDlcDirectory();
		// A directory that already exists passes; mkdirs is tried only when it is missing.
		if (!dlcDirectory.isDirectory() && !dlcDirectory.mkdirs()) {
			log.warn("cannot create {}", dlcDirectory);
			return false;
		}
		log.info("updating {} from {}", keys, serviceConfig);
		return true;
	}

	@Override
	protected Map<String, FileSystemChunk> findLocalChunks(ChopsDlcManifest<DisembodiedChunk> target,
			ChopsDlcManifest<DisembodiedChunk> installed) throws IOException {
		// The set of hashes the target needs; a chunk repeated across files or within a file
		// counts once.
		Set<String> needed = new HashSet<>();
		for (ChopsFile<DisembodiedChunk> file : target.getFiles()) {
			for (DisembodiedChunk chunk : file.getChunks()) {
				needed.add(chunk.getHash());
			}
		}
		Map<String, FileSystemChunk> local = new HashMap<>();
		updateState = updateStateService.getUpdateState(target.getKey());
		// Downloads are scanned before installed files, so a valid download is preferred over an
		// installed copy.
		for (FileSystemChunk chunk : updateState.getDownloadedChunks()) {
			// Downloads are always checked: a bad one is got again.
			if (needed.contains(chunk.getHash()) && chunkHashService.isValid(chunk)) {
				local.put(chunk.getHash(), chunk);
			}
		}
		// Null for a fresh install, when only downloads can supply chunks.
		if (installed != null) {
			File dlcRoot = new File(updateStateService.getDlcDirectory(), installed.getDlcName());
			for (ChopsFile<DisembodiedChunk> file : installed.getFiles()) {
				// A chunk's offset is the sum of the lengths of the chunks before it, for example
				// lengths 100 and 50 give offsets 0 and 100.
				long offset = 0;
				File f = new File(dlcRoot, file.getPath());
				for (DisembodiedChunk chunk : file.getChunks()) {
					FileSystemChunk c = new FileSystemChunk(f, offset, chunk.getLength(), chunk.getHash());
					// The first source found for a hash is kept. Without recheckIntegrity only the
					// file length is checked, for example offset 100 and length 50 need at least
					// 150 bytes, and the content is not hashed.
					if (needed.contains(chunk.getHash()) && !local.containsKey(chunk.getHash())
							&& (recheckIntegrity ? chunkHashService.isValid(c)
									: f.length() >= offset + chunk.getLength())) {
						local.put(chunk.getHash(), c);
					}
					offset += chunk.getLength();
				}
			}
		}
		return local;
	}

	@Override
	protected FileSystemChunk fetchChunk(ChopsDlcManifest<DisembodiedChunk> target,
			DisembodiedChunk chunk) throws IOException, InterruptedException {
		// One download file per target key and chunk hash; its parent directories are created
		// before the download.
		File file = updateStateService.getDownloadFile(target.getKey(), chunk.getHash());
		Files.createParentDirs(file);
		manifestFetcherService.downloadChunk(chunk, file);
		FileSystemChunk downloaded = new FileSystemChunk(file, 0, chunk.getLength(), chunk.getHash());
		// The state is stored after every chunk, so a later run finds it in getDownloadedChunks
		// and does not download it again.
		updateState.addDownloadedChunk(downloaded);
		updateState.setState(UpdateCallback.UpdateState.DOWNLOADING_AND_UPDATING);
		updateStateService.storeUpdateState(updateState);
		return downloaded;
	}
}
