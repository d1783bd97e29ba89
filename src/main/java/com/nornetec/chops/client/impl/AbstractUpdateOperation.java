/*
 * Shared state and helpers for one write step of an update: the source range it reads, the file
 * ranges it writes, the operations it must wait behind and its mark during the topological sort.
 * The update phase adds write targets, calls reserveBlocks to register the blocks those targets
 * touch, and builds dependencies from the shared claims. It then sorts the operations through
 * getMark and setMark and runs them. checkHash and writeData are helpers for subclasses.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.Chunk;
import com.nornetec.chops.service.ChunkHashService;
import com.nornetec.chops.service.impl.ChunkHashServiceImpl;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Base of the update operations: the write targets in the DLC's directory, the block claims, the
 * dependencies and the sort mark.
 */
abstract class AbstractUpdateOperation implements UpdateOperation {
	/** Operations claim the bytes they read and write in blocks of this size. */
	static final int BLOCK_SIZE = 64 * 1024;
	private static final ChunkHashService chunkHashService = new ChunkHashServiceImpl();

	private final long sourceOffset;
	/**
	 * Not final, so a subclass can change the length after construction.
	 */
	protected long length;
	private final File dlcDirectory;
	private final ChopsDlcManifest<? extends Chunk> dlc;
	private final List<DataWriter> writeTargets = new ArrayList<>();
	protected List<UpdateOperation> deps = new ArrayList<>();
	/**
	 * Starts at NONE, and the sort skips any operation whose mark is not NONE.
	 */
	private TopologicalSortMarker mark = TopologicalSortMarker.NONE;
	private ImmutableList<String> targetCanonicalPaths;

	AbstractUpdateOperation(boolean remote, long sourceOffset, long length, File dlcDirectory,
			ChopsDlcManifest<? extends Chunk> dlc) {
		this.sourceOffset = sourceOffset;
		this.length = length;
		this.dlcDirectory = dlcDirectory;
		this.dlc = dlc;
	}

	public List<DataWriter> getWriteTargets() {
		return writeTargets;
	}

	public void addWriteTarget(ChopsFile<? extends Chunk> chopsFile, long offset, Chunk chunk) {
		writeTargets.add(new DataWriter(chopsFile, offset, chunk));
		// Clears the cached canonical paths so the next getTargetCanonicalPaths includes the new
		// target.
		targetCanonicalPaths = null;
	}

	@Override
	public long getSourceOffset() {
		return sourceOffset;
	}

	@Override
	public long length() {
		return length;
	}

	@Override
	public ImmutableList<String> getTargetCanonicalPaths() throws IOException {
		// Builds the list once per set of targets. Canonical form lets the phase compare it with
		// the slot map keys, which reserveBlocks also makes canonical.
		if (targetCanonicalPaths == null) {
			ImmutableList.Builder<String> paths = ImmutableList.builder();
			for (DataWriter writer : writeTargets) {
				paths.add(getTargetFile(writer).getCanonicalPath());
			}
			targetCanonicalPaths = paths.build();
		}
		return targetCanonicalPaths;
	}

	@Override
	public List<UpdateOperation> getDependencies() {
		return deps;
	}

	@Override
	public void addDependency(UpdateOperation dependency) {
		// Ignores a repeat, so a writer appears once even when it shares several blocks with this
		// operation.
		if (!deps.contains(dependency)) {
			deps.add(dependency);
		}
	}

	@Override
	public TopologicalSortMarker getMark() {
		return mark;
	}

	@Override
	public void setMark(TopologicalSortMarker marker) {
		this.mark = marker;
	}

	private File getTargetFile(DataWriter writer) {
		// The target path is dlcDirectory/dlcName/file path, the same layout the update phase uses
		// for dlcRoot.
		return new File(new File(dlcDirectory, dlc.getDlcName()), writer.getChopsFile().getPath());
	}

	/**
	 * @throws IOException when the data does not have the expected hash
	 */
	protected void checkHash(String expectedHash, byte[] data) throws IOException {
		// Compares with String equals, so the expected hash must be in the exact form getHash
		// returns.
		String hash = chunkHashService.getHash(data);
		if (!hash.equals(expectedHash)) {
			throw new IOException("chunk hash mismatch: expected " + expectedHash + " but data has "
					+ hash);
		}
	}

	/** Writes the data at each write target. */
	protected void writeData(byte[] data) throws IOException, InterruptedException {
		for (DataWriter writer : writeTargets) {
			// Checked before each target. Thread.interrupted clears the flag, so the thrown
			// InterruptedException is what carries the cancel onward.
			if (Thread.interrupted()) {
				throw new InterruptedException("update cancelled");
			}
			File target = getTargetFile(writer);
			File parent = target.getParentFile();
			// An existing directory skips mkdirs; otherwise the parent directories are created, or
			// the write fails.
			if (!parent.isDirectory() && !parent.mkdirs()) {
				throw new IOException("could not create directory " + parent);
			}
			// Mode rw creates a missing file and does not truncate, so one chunk is written
			// without touching the rest of the file. Seeking past the end lets the write grow the
			// file.
			try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
				out.seek(writer.getOffset());
				out.write(data);
			}
		}
	}

	@Override
	public void reserveBlocks(Map<String, List<UpdateOperation>[]> reservationSlotMap)
			throws IOException {
		for (DataWriter writer : writeTargets) {
			// Claims are made under the target's canonical path, for exactly the chunk's range
			// within the file.
			markClaims(reservationSlotMap, getTargetFile(writer).getCanonicalPath(),
					writer.getChopsFile().getLength(), writer.getOffset(), writer.getChunk().getLength());
		}
	}

	/** Adds this operation to the slots of the blocks of {@code path} that the range touches. */
	@SuppressWarnings("unchecked")
	protected void markClaims(Map<String, List<UpdateOperation>[]> reservationSlotMap, String path,
			long fileLength, long offset, long length) {
		// A zero-length range claims no block, so empty chunks create no dependencies.
		if (length <= 0) {
			return;
		}
		// Rounds up over the larger of the file length and the range end: for example, fileLength
		// 100000 with the range ending at 70000 gives (100000 + 65535) / 65536 = 2 slots.
		int slots = (int) ((Math.max(fileLength, offset + length) + BLOCK_SIZE - 1) / BLOCK_SIZE);
		List<UpdateOperation>[] claims = reservationSlotMap.get(path);
		// Grows an array that an earlier claim on the same path sized smaller; Arrays.copyOf keeps
		// the existing lists and pads the new slots with null.
		if (claims == null || claims.length < slots) {
			claims = claims == null ? new List[slots] : Arrays.copyOf(claims, slots);
			reservationSlotMap.put(path, claims);
		}
		// Covers the first through the last block touched. For example, offset 60000 with length
		// 10000 ends at byte 69999, so blocks 0 and 1 are claimed.
		for (long block = offset / BLOCK_SIZE; block <= (offset + length - 1) / BLOCK_SIZE; block++) {
			if (claims[(int) block] == null) {
				claims[(int) block] = new ArrayList<>();
			}
			// Keeps this operation once per block even when several of its targets fall in the
			// same block.
			if (!claims[(int) block].contains(this)) {
				claims[(int) block].add(this);
			}
		}
	}
}
