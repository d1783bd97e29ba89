/*
 * Builds DLC fixtures for the client tests. manifest cuts each file into fixed-size chunks and
 * hashes them. publish writes that manifest and the raw chunks into the directory the stub content
 * server serves, and publishVersions ties DLC versions to a product version. writePackage bundles
 * a manifest and the file contents into one side-load file. All writes go through one helper that
 * creates missing parent directories.
 */
package com.nornetec.chops;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.service.JsonService;
import com.nornetec.chops.service.impl.ChunkHashServiceImpl;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Writes DLC content in the content server's layout, and side-load packages, for tests. */
public final class ChopsTestContent {
	private static final JsonService json = new JsonService(null);

	private ChopsTestContent() {
	}

	/** A manifest of the files (path to bytes), cut into chunks of {@code chunkSize} bytes. */
	public static ChopsDlcManifest<DisembodiedChunk> manifest(String name, int version,
			Map<String, byte[]> files, int chunkSize) {
		List<ChopsFile<DisembodiedChunk>> chopsFiles = new ArrayList<>();
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			List<DisembodiedChunk> chunks = new ArrayList<>();
			// Chunks start at offsets 0, chunkSize, 2·chunkSize and so on, and the last one may be
			// short: 19 bytes at size 8 give 8, 8 and 3. An empty file gets no chunks at all.
			for (int o = 0; o < e.getValue().length; o += chunkSize) {
				byte[] data = Arrays.copyOfRange(e.getValue(), o, Math.min(o + chunkSize, e.getValue().length));
				// A chunk is described only by its content hash and its length.
				chunks.add(new DisembodiedChunk(new ChunkHashServiceImpl().getHash(data), data.length));
			}
			chopsFiles.add(new ChopsFile<>(e.getKey(), chunks));
		}
		return new ChopsDlcManifest<>(name, version, null, chopsFiles);
	}

	/** Puts the DLC's manifest and chunks on the server. */
	public static ChopsDlcManifest<DisembodiedChunk> publish(File serverRoot, String product,
			String name, int version, Map<String, byte[]> files, int chunkSize) throws IOException {
		ChopsDlcManifest<DisembodiedChunk> manifest = manifest(name, version, files, chunkSize);
		// The manifest goes to <product>/dlc/<name>/<version>.json.
		write(new File(serverRoot, product + "/dlc/" + name + "/" + version + ".json"), json.write(manifest));
		for (byte[] content : files.values()) {
			for (int o = 0; o < content.length; o += chunkSize) {
				byte[] data = Arrays.copyOfRange(content, o, Math.min(o + chunkSize, content.length));
				// Chunks are stored flat under chunks/<hash>, shared by every DLC and product, so
				// equal chunks land on the same file. The cutting must match manifest exactly, or
				// the manifest would name chunks that were never written.
				write(new File(serverRoot, "chunks/" + new ChunkHashServiceImpl().getHash(data)), data);
			}
		}
		return manifest;
	}

	/** Writes the product's versions manifest: one product version using the given DLC versions. */
	public static void publishVersions(File serverRoot, String product, String productVersion,
			ChopsDlcKey... dlcs) throws IOException {
		// The product's versions.json maps each product version to the DLC keys it uses.
		write(new File(serverRoot, product + "/versions.json"),
				json.write(ImmutableMap.of("versions", ImmutableMap.of(productVersion, dlcs))));
	}

	/** Writes a side-load package {@code <name>-<version>.chops} of the files. */
	public static File writePackage(File sideloadDir, String name, int version, Map<String, byte[]> files,
			int chunkSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The package is the manifest's JSON, a newline, then every file's bytes back to back,
		// taken from the same map as the manifest so they follow its order.
		out.write(json.write(manifest(name, version, files, chunkSize)));
		out.write('\n');
		for (byte[] content : files.values()) {
			out.write(content);
		}
		File file = new File(sideloadDir, name + "-" + version + ".chops");
		write(file, out.toByteArray());
		return file;
	}

	private static void write(File file, byte[] data) throws IOException {
		Files.createParentDirs(file);
		Files.write(data, file);
	}
}
