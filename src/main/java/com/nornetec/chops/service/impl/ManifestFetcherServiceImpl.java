/*
 * Fetches a product's versions manifest, then each distinct DLC manifest it lists in listing
 * order, and returns them combined. Chunk downloads stream into a .part file that is renamed onto
 * the target only after the whole body has been written. All HTTP goes through JsonService.open,
 * so a missing base URL or an answer other than 200 becomes an IOException.
 */
package com.nornetec.chops.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsVersions;
import com.nornetec.chops.model.Chunk;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.chops.service.JsonService;
import com.nornetec.chops.service.ManifestFetcherService;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsVersionsKey;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads {@code <product>/versions.json}, then {@code <product>/dlc/<name>/<version>.json} for each
 * DLC version it lists, and downloads {@code chunks/<hash>}, all below the server's base URL.
 */
public class ManifestFetcherServiceImpl implements ManifestFetcherService {
	private static final Logger log = LoggerFactory.getLogger(ManifestFetcherServiceImpl.class);

	private final JsonService jsonService;
	/**
	 * Used as both the connect and the read timeout of every request.
	 */
	private final int timeoutMillis;

	public ManifestFetcherServiceImpl(ChopsServiceConfig serviceConfig, JsonService jsonService,
			int timeout, TimeUnit timeUnit) {
		this.jsonService = jsonService;
		// Converted once to milliseconds, e.g. 30 SECONDS gives 30000.
		this.timeoutMillis = (int) timeUnit.toMillis(timeout);
	}

	@Override
	public ChopsVersions findManifest(ChopsVersionsKey key) {
		try {
			// The versions manifest comes first because it names the DLC manifests to fetch.
			ChopsVersions versions = jsonService.fetch(key.getProduct() + "/versions.json",
					new TypeReference<ChopsVersions>() {
					}, timeoutMillis);
			// LinkedHashMap keeps the manifests in the order they were first listed.
			Map<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> manifests = new LinkedHashMap<>();
			for (ImmutableList<ChopsDlcKey> dlcKeys : versions.getVersions().values()) {
				for (ChopsDlcKey dlcKey : dlcKeys) {
					// A key shared by several product versions is fetched once, e.g. (maps, 3)
					// listed under two versions costs one request.
					if (!manifests.containsKey(dlcKey)) {
						manifests.put(dlcKey, jsonService.fetch(key.getProduct() + "/dlc/"
								+ dlcKey.getName() + "/" + dlcKey.getVersion() + ".json",
								new TypeReference<ChopsDlcManifest<DisembodiedChunk>>() {
								}, timeoutMillis));
					}
				}
			}
			log.info("fetched versions manifest of {} with {} dlc manifests", key, manifests.size());
			// Rebuilt with the two-argument constructor because the parsed instance has no
			// manifests.
			return new ChopsVersions(versions.getVersions(), manifests);
		} catch (IOException e) {
			// Any IOException, such as an unreachable server or a 404 for one DLC manifest, fails
			// the whole call as a RuntimeException.
			throw new RuntimeException("could not fetch manifests of " + key, e);
		}
	}

	@Override
	public void downloadChunk(Chunk chunk, File target) throws IOException, InterruptedException {
		// open has already checked for a 200 answer by the time it returns.
		HttpURLConnection connection = jsonService.open("chunks/" + chunk.getHash(), timeoutMillis);
		// Bytes go to a .part file beside the target, so the target exists only once it is
		// complete.
		File part = new File(target.getPath() + ".part");
		try {
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[64 * 1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Checked after each read, so a cancel stops within one 64 KiB buffer; finally
					// then removes the partial file.
					if (Thread.interrupted()) {
						throw new InterruptedException("chunk download cancelled");
					}
					out.write(buffer, 0, n);
				}
			}
			if (!part.renameTo(target)) {
				throw new IOException("could not move " + part + " to " + target);
			}
		} finally {
			// Always disconnects and deletes the .part file; after a successful rename that delete
			// finds nothing.
			connection.disconnect();
			part.delete();
		}
	}
}
