/*
 * Copies one chunk that already exists in a local file into the chunk's write targets of a DLC,
 * instead of fetching it elsewhere. The constructor passes the chunk's start offset and length to
 * the base class. run reads that many bytes from the source file, checks them against the chunk's
 * hash and hands them to writeData. reserveBlocks claims the source range on top of the base class
 * claims. createSelfContainedOperation first copies the chunk into a temp file, so later runs read
 * their own copy and the operation drops its dependencies.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.Chunk;
import com.nornetec.chops.model.FileSystemChunk;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class UpdateOperationImpl extends AbstractUpdateOperation {
	private static final Logger logger = LoggerFactory.getLogger(UpdateOperationImpl.class);

	/**
	 * Set once by createSelfContainedOperation; when true, sourceFile holds only the chunk, so run
	 * reads from offset 0.
	 */
	private boolean selfContained;
	/**
	 * Not final because createSelfContainedOperation repoints it at the temp copy.
	 */
	private File sourceFile;
	private final FileSystemChunk localChunk;
	/**
	 * Filled on the first call to getSourceCanonicalPath and reused after that.
	 */
	private String sourceCanonicalPath;

	public UpdateOperationImpl(File dlcDirectory, ChopsDlcManifest<? extends Chunk> dlc, FileSystemChunk localChunk) {
		super(false, localChunk.getStartOffsetInFile(), localChunk.getLength(), dlcDirectory, dlc);
		this.sourceFile = localChunk.getFile();

		this.localChunk = localChunk;
	}

	@Override
	public String toString() {
		// One "path:start-end" entry per write target, where end is offset plus chunk length; for
		// example, offset 4096 and length 1024 give "…:4096-5120".
		Set<String> pathsToWrite = new HashSet<>();
		for (DataWriter dataWriter : getWriteTargets()) {
			String path = dataWriter.getChopsFile().getPath();
			pathsToWrite.add(path + ":" + dataWriter.getOffset() + "-" + (dataWriter.getOffset() + dataWriter.getChunk().getLength()));
		}
		String path = sourceFile.getPath();
		// Trims the log path to start at the "/dlc/" segment, so "/home/u/dlc/a.bin" becomes
		// "/dlc/a.bin"; other paths are kept whole.
		if (path.contains("/dlc/")) {
			path = path.substring(path.indexOf("/dlc/"));
		}

		return "local " + (selfContained ? "self contained " : "")
				+ "write from "  + path + ":" + getSourceOffset() + "-" + (getSourceOffset() + localChunk.getLength())
				+ " (hash: " + localChunk.getHash() + ") "
				+ " writing to " + pathsToWrite;
	}

	@Override
	public void run() {
		logger.trace("running update {}", this.toString());
		byte[] data;
		//read source
		FileInputStream input = null;
		try {
			// The whole chunk is held in memory before it is checked and written.
			data = new byte[(int)length];

			input = new FileInputStream(sourceFile);
			// A self-contained copy holds the chunk at offset 0.
			long offset = selfContained ? 0 : localChunk.getStartOffsetInFile();
			// skip is called only for a positive offset; if it moves fewer bytes than asked, the
			// read is aborted rather than taken from the wrong position.
			if (offset > 0 && offset != input.skip(offset)) {
				throw new IOException("could not skip to correct position");
			}
			// A single read must fill the buffer; a short read counts as failure and is not
			// retried.
			if (data.length != input.read(data)) {
				throw new IOException("could not read all data");
			}
			// Closing here and nulling the reference releases the file before the hash check and
			// the write, and stops finally from closing it twice.
			input.close();
			input = null;

			// The hash is checked before any bytes go to the targets.
			checkHash(localChunk.getHash(), data);

			writeData(data);

		} catch (IOException e) {
			// Both checked failures are logged and rethrown unchecked, because run cannot declare
			// them.
			logger.error("could not run update job", e);
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			logger.error("could not run update job was cancelled", e);
			throw new RuntimeException(e);
		} finally {
			// Only non-null when an exception left the stream open; a close error is swallowed so
			// it does not replace the original one.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					//nothing to do
				}
			}
		}
	}

	@Override
	public void reserveBlocks(Map<String, List<UpdateOperation>[]> reservationSlotMap) throws IOException {
		super.reserveBlocks(reservationSlotMap);

		// The source range is claimed under its canonical path, so two different paths to the same
		// file meet in one slot entry.
		markClaims(reservationSlotMap, getSourceCanonicalPath(), sourceFile.length(), getSourceOffset(), length);
	}

	@Override
	public void createSelfContainedOperation() throws IOException {
		// A repeated call returns at once and leaves the existing temp copy alone.
		if (selfContained) {
			return;
		}
		selfContained = true;

		byte[] data;
		//read source
		FileInputStream input = null;
		try {
			data = new byte[(int)length];

			input = new FileInputStream(sourceFile);
			// Reads from the chunk's original offset; the flag set above only changes where run
			// reads.
			if (localChunk.getStartOffsetInFile() > 0 && localChunk.getStartOffsetInFile() != input.skip(localChunk.getStartOffsetInFile())) {
				throw new IOException("could not skip to correct position");
			}
			if (data.length != input.read(data)) {
				throw new IOException("could not read all data");
			}
		} finally {
			if (input != null) {
				input.close();
			}
		}

		//write source
		sourceFile = File.createTempFile(sourceFile.getName() + "-chunk-", ".tmp");
		// The temp file holds just the chunk's bytes, which is why the first write target's chunk
		// is rebuilt at offset 0.
		Files.write(data, sourceFile);


		//adjust datawriters
		getWriteTargets().get(0).setChunk(new FileSystemChunk(sourceFile, 0, data.length, localChunk.getHash()));

		//clear dependencies
		deps = ImmutableList.of();

	}

	@Override
	public String getSourceCanonicalPath() throws IOException {
		if (sourceCanonicalPath == null) {
			this.sourceCanonicalPath = sourceFile.getCanonicalPath();
		}
		return sourceCanonicalPath;
	}
}
