/*
 * Keeps the updater's records as JSON files under the DLC directory and reads side-load packages
 * from a separate folder. Installed manifests and update states are one file per DLC name, each
 * written to a temp file and then renamed into place. Downloaded chunks sit in a per-name folder
 * that removeUpdateState empties. Side-load reading streams each package once, checks every
 * chunk's hash, records where each distinct hash starts, and reports the bytes read to the
 * progress model as it goes.
 */
package com.nornetec.chops.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.nornetec.chops.client.impl.UpdateProgressModel;
import com.nornetec.chops.client.impl.UpdateStateModel;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.model.SideLoadablePackage;
import com.nornetec.chops.service.ChunkHashService;
import com.nornetec.chops.service.JsonService;
import com.nornetec.chops.service.UpdateStateService;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsProductManifestKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the client's state in files. DLCs are installed in {@code <filestore>/dlc/<dlc name>/};
 * the client's own records lie in {@code <filestore>/dlc/.chops/}: {@code installed/<dlc name>.json}
 * (installed manifest), {@code updates/<dlc name>.json} (unfinished update) and
 * {@code downloads/<dlc name>/<chunk hash>}.
 * <p>
 * A side-load package is a file {@code *.chops} in the side-load folder: one line holding the DLC
 * manifest as JSON, then the bytes of all files of the manifest in its order.
 */
public class FileSystemUpdateStateService implements UpdateStateService {
	private static final Logger log = LoggerFactory.getLogger(FileSystemUpdateStateService.class);
	/**
	 * Only regular files whose names end in this suffix count as side-load packages.
	 */
	public static final String PACKAGE_SUFFIX = ".chops";
	/**
	 * The anonymous subclass keeps the full generic type, so Jackson builds DisembodiedChunk
	 * elements.
	 */
	private static final TypeReference<ChopsDlcManifest<DisembodiedChunk>> MANIFEST_TYPE = new TypeReference<ChopsDlcManifest<DisembodiedChunk>>() {
	};

	private final File dlcDirectory;
	private final File sideloadDirectory;
	private final JsonService jsonService;
	private final ChunkHashService chunkHashService;

	public FileSystemUpdateStateService(File filestore, File sideloadDirectory,
			JsonService jsonService, ChunkHashService chunkHashService) {
		// Only the derived <filestore>/dlc folder is kept, not the filestore itself.
		this.dlcDirectory = getDlcDirectory(filestore);
		this.sideloadDirectory = sideloadDirectory;
		this.jsonService = jsonService;
		this.chunkHashService = chunkHashService;
	}

	/**
	 * Public and static, so the directory layout can be computed without an instance.
	 */
	public static File getDlcDirectory(File filestore) {
		return new File(filestore, "dlc");
	}

	public static File getInstalledManifestFile(File dlcDirectory, String dlcName) {
		return new File(dlcDirectory, ".chops/installed/" + dlcName + ".json");
	}

	@Override
	public File getDlcDirectory() {
		return dlcDirectory;
	}

	@Override
	public ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> getInstalledManifests() {
		// TreeMap orders entries by ChopsDlcKey, name then version, and ImmutableMap.copyOf keeps
		// that order.
		Map<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> installed = new TreeMap<>();
		// listFiles gives null when the folder does not exist yet, e.g. before any install, and
		// that counts as no files.
		File[] files = new File(dlcDirectory, ".chops/installed").listFiles();
		for (File f : files == null ? new File[0] : files) {
			// Every file in the folder is parsed whatever its name; an unreadable one is logged
			// and skipped so the rest still load.
			try {
				ChopsDlcManifest<DisembodiedChunk> manifest = jsonService.read(f, MANIFEST_TYPE);
				// Keyed by the manifest's own name and version, not by the file name.
				installed.put(manifest.getKey(), manifest);
			} catch (IOException e) {
				log.warn("unreadable installed manifest " + f, e);
			}
		}
		return ImmutableMap.copyOf(installed);
	}

	@Override
	public void storeInstalledManifest(ChopsDlcManifest<DisembodiedChunk> manifest) throws IOException {
		write(getInstalledManifestFile(dlcDirectory, manifest.getDlcName()), manifest);
	}

	@Override
	public void removeInstalledManifest(String dlcName) {
		// The result of delete is ignored, so removing a DLC that has no record does nothing.
		getInstalledManifestFile(dlcDirectory, dlcName).delete();
	}

	@Override
	public Iterable<File> getSideLoadableFiles(ChopsProductManifestKey product) {
		// A null side-load folder, or one that cannot be listed, yields no packages.
		File[] files = sideloadDirectory == null ? null : sideloadDirectory.listFiles();
		List<File> packages = new ArrayList<>();
		for (File f : files == null ? new File[0] : files) {
			if (f.isFile() && f.getName().endsWith(PACKAGE_SUFFIX)) {
				packages.add(f);
			}
		}
		// Sorting by path gives the same order on every run, since the order of listFiles is
		// unspecified.
		File[] sorted = packages.toArray(new File[0]);
		Arrays.sort(sorted);
		return ImmutableList.copyOf(sorted);
	}

	@Override
	public List<SideLoadablePackage> getSideLoadablePackages(UpdateProgressModel progress,
			ChopsProductManifestKey product) throws IOException, InterruptedException {
		List<SideLoadablePackage> packages = new ArrayList<>();
		for (File f : getSideLoadableFiles(product)) {
			// An IOException skips only that package; an InterruptedException is not caught here
			// and ends the whole scan.
			try {
				SideLoadablePackage p = readPackage(f, progress);
				// Null means a chunk failed its hash check.
				if (p != null) {
					packages.add(p);
				}
			} catch (IOException e) {
				log.warn("unreadable side-load package " + f, e);
			}
		}
		return packages;
	}

	private SideLoadablePackage readPackage(File file, UpdateProgressModel progress)
			throws IOException, InterruptedException {
		// Buffered because the manifest line is read one byte at a time.
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			int b;
			// Reads up to the first newline; reaching end of file first means the package has no
			// manifest line.
			while ((b = in.read()) != '\n') {
				if (b == -1) {
					throw new IOException("no manifest line");
				}
				header.write(b);
			}
			// Chunk data begins right after the newline: a 100-byte line puts the first chunk at
			// offset 101.
			long offset = header.size() + 1;
			// The line and its newline are reported as processed, so the reported bytes cover
			// everything read from the file.
			progress.onProcessedBytes(offset);
			// A malformed manifest line throws an IOException, and the caller skips the package.
			ChopsDlcManifest<DisembodiedChunk> manifest = jsonService.read(header.toByteArray(),
					MANIFEST_TYPE);
			// LinkedHashMap keeps hashes in the order they were first seen.
			Map<String, FileSystemChunk> chunks = new LinkedHashMap<>();
			for (ChopsFile<DisembodiedChunk> chopsFile : manifest.getFiles()) {
				for (DisembodiedChunk chunk : chopsFile.getChunks()) {
					// Checked before each chunk, so a cancel takes effect between chunks;
					// Thread.interrupted clears the flag, and the thrown exception carries the
					// cancellation onward.
					if (Thread.interrupted()) {
						throw new InterruptedException("reading side-load packages cancelled");
					}
					// Each chunk is read whole into memory, so its length must fit in an int.
					byte[] data = new byte[(int) chunk.getLength()];
					// Guava's readFully throws EOFException if the package ends early; that is an
					// IOException, so the package is skipped.
					ByteStreams.readFully(in, data);
					// One bad chunk rejects the whole package, and nothing from it is offered.
					if (!chunkHashService.getHash(data).equals(chunk.getHash())) {
						log.warn("side-load package {} has a bad chunk in {}", file, chopsFile.getPath());
						return null;
					}
					// A repeated hash keeps its first location; every copy has been read and
					// checked, but one location is enough as a source.
					if (!chunks.containsKey(chunk.getHash())) {
						chunks.put(chunk.getHash(),
								new FileSystemChunk(file, offset, chunk.getLength(), chunk.getHash()));
					}
					// The offset advances for every chunk, repeats included, because the package
					// holds each occurrence's bytes in order; chunks of 10, 10 and 5 bytes after
					// offset 101 start at 101, 111 and 121.
					offset += chunk.getLength();
					progress.onProcessedBytes(chunk.getLength());
				}
			}
			return new SideLoadablePackage(file, manifest, ImmutableMap.copyOf(chunks));
		}
	}

	@Override
	public UpdateStateModel getUpdateState(ChopsDlcKey key) {
		// Looked up by DLC name only; the stored key decides whether the state belongs to the
		// requested version.
		File f = getUpdateStateFile(key.getName());
		if (f.isFile()) {
			try {
				UpdateStateModel state = jsonService.read(f, new TypeReference<UpdateStateModel>() {
				});
				// A state saved for (maps, 2) is not returned when (maps, 3) is asked for.
				if (key.equals(state.getKey())) {
					return state;
				}
			} catch (IOException e) {
				log.warn("unreadable update state " + f, e);
			}
		}
		// A state left by an update to another version is no use: start over.
		removeUpdateState(key.getName());
		// The fresh state is not saved here; it reaches disk only through storeUpdateState.
		return new UpdateStateModel(key);
	}

	@Override
	public void storeUpdateState(UpdateStateModel state) throws IOException {
		// Filed by DLC name, so it overwrites any other version's state for the same DLC.
		write(getUpdateStateFile(state.getKey().getName()), state);
	}

	@Override
	public void removeUpdateState(String dlcName) {
		// The state file goes first, then each download, then the folder, since File.delete cannot
		// remove a folder that still has files; failed deletes are ignored.
		getUpdateStateFile(dlcName).delete();
		File downloads = new File(dlcDirectory, ".chops/downloads/" + dlcName);
		File[] files = downloads.listFiles();
		for (File f : files == null ? new File[0] : files) {
			f.delete();
		}
		downloads.delete();
	}

	@Override
	public File getDownloadFile(ChopsDlcKey key, String hash) {
		// The hash is the file name, so the same hash downloaded for one DLC always maps to one
		// file.
		return new File(dlcDirectory, ".chops/downloads/" + key.getName() + "/" + hash);
	}

	private File getUpdateStateFile(String dlcName) {
		return new File(dlcDirectory, ".chops/updates/" + dlcName + ".json");
	}

	private void write(File file, Object value) throws IOException {
		// Creates missing parent folders on first write, e.g. .chops/updates.
		Files.createParentDirs(file);
		File tmp = new File(file.getPath() + ".tmp");
		Files.write(jsonService.write(value), tmp);
		// If the rename from the .tmp file fails, the IOException is thrown and the .tmp file
		// stays in place.
		if (!tmp.renameTo(file)) {
			throw new IOException("could not write " + file);
		}
	}
}
