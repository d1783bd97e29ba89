/*
 * Adds the update algorithm to the chain phase; subclasses supply only findLocalChunks and
 * fetchChunk. process reports each step to the UpdateCallback: find the installed manifest, map
 * chunk hashes to copies it can read, count bytes for progress and fetch missing chunks. It then
 * builds one operation per misplaced chunk, links operations whose reads and writes share blocks,
 * sorts and runs them, and finally trims files, deletes old ones and records the manifest. The
 * UpdateStateService holds the installed manifests, the update state and the DLC directory.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.client.UpdateCallback;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.service.UpdateStateService;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings each DLC of a chain to its target manifest, in place in {@code <dlc directory>/<dlc name>/}:
 * finds where each chunk can be read on the device, gets the missing ones, writes every chunk that
 * is not already where it belongs in an order where no operation overwrites a source not yet read,
 * then cuts the files to length, removes the files of the old version and records the manifest.
 */
abstract class AbstractUpdatePhase extends AbstractDlcChainPhase {
	private static final Logger log = LoggerFactory.getLogger(AbstractUpdatePhase.class);

	protected final UpdateStateService updateStateService;
	private final UpdateCallback callback;

	AbstractUpdatePhase(UpdateStateService updateStateService, UpdateCallback callback,
			Collection<ChopsDlcKey> keys, DiscoveryResult discoveryResult) {
		super(keys, discoveryResult);
		this.updateStateService = updateStateService;
		this.callback = callback;
	}

	/** Where chunks of the target can be read on the device, by hash. */
	protected abstract Map<String, FileSystemChunk> findLocalChunks(
			ChopsDlcManifest<DisembodiedChunk> target, ChopsDlcManifest<DisembodiedChunk> installed)
			throws IOException;

	/** Gets a chunk that is not on the device. */
	protected abstract FileSystemChunk fetchChunk(ChopsDlcManifest<DisembodiedChunk> target,
			DisembodiedChunk chunk) throws IOException, InterruptedException;

	@Override
	protected void onCompleted(ChopsDlcManifest<DisembodiedChunk> dlc) {
		callback.onStateChange(dlc, UpdateCallback.UpdateState.COMPLETED);
	}

	@Override
	protected void onFailed(ChopsDlcManifest<DisembodiedChunk> dlc, Throwable failure) {
		// Cancellation is recognised only in the throwable itself or its direct cause; a deeper
		// nesting is reported as a failure, with onUpdateFailed before UPDATE_NOT_POSSIBLE.
		if (failure instanceof InterruptedException
				|| failure.getCause() instanceof InterruptedException) {
			callback.onStateChange(dlc, UpdateCallback.UpdateState.CANCELLED);
		} else {
			callback.onUpdateFailed(dlc, failure);
			callback.onStateChange(dlc, UpdateCallback.UpdateState.UPDATE_NOT_POSSIBLE);
		}
	}

	@Override
	protected void process(final ChopsDlcManifest<DisembodiedChunk> target)
			throws IOException, InterruptedException {
		callback.onStateChange(target, UpdateCallback.UpdateState.ANALYZING_INSTALLATION);
		ChopsDlcManifest<DisembodiedChunk> installed = null;
		// If several installed manifests share the name, the last one in iteration order wins. If
		// none matches, installed stays null and the DLC is treated as a fresh install.
		for (ChopsDlcManifest<DisembodiedChunk> m : updateStateService.getInstalledManifests().values()) {
			if (m.getDlcName().equals(target.getDlcName())) {
				installed = m;
			}
		}
		// Copied into a mutable map because fetched chunks are added to it below.
		Map<String, FileSystemChunk> sources = new HashMap<>(findLocalChunks(target, installed));

		callback.onStateChange(target, UpdateCallback.UpdateState.ANALYZING_UPDATE_JOBS);
		File dlcRoot = new File(updateStateService.getDlcDirectory(), target.getDlcName());
		// Keyed by hash, so a chunk repeated in the target is fetched once; LinkedHashMap fetches
		// in first-seen order.
		Map<String, DisembodiedChunk> missing = new LinkedHashMap<>();
		long totalBytes = 0;
		for (ChopsFile<DisembodiedChunk> file : target.getFiles()) {
			long offset = 0;
			for (DisembodiedChunk chunk : file.getChunks()) {
				// A missing chunk adds its length once, for the fetch.
				if (!sources.containsKey(chunk.getHash()) && !missing.containsKey(chunk.getHash())) {
					missing.put(chunk.getHash(), chunk);
					totalBytes += chunk.getLength();
				}
				// Every chunk not already at its offset adds its length again, for the write. A
				// missing chunk has no source yet, so it counts for both: a 1000-byte chunk absent
				// from the device adds 2000 to totalBytes.
				if (!isInPlace(sources.get(chunk.getHash()), new File(dlcRoot, file.getPath()), offset)) {
					totalBytes += chunk.getLength();
				}
				offset += chunk.getLength();
			}
		}
		// onSample forwards each ready sample to the callback for this target.
		UpdateProgressModel progress = new UpdateProgressModel(totalBytes) {
			@Override
			protected void onSample() {
				UpdateProgressSample sample = getReadySample();
				callback.onUpdateProgress(target, sample.getPercentage(), sample.getSecondsRemaining(),
						sample.getEstimatedBytesPerSecond());
			}
		};

		// DOWNLOADING_AND_UPDATING is announced only when at least one chunk must be fetched.
		if (!missing.isEmpty()) {
			callback.onStateChange(target, UpdateCallback.UpdateState.DOWNLOADING_AND_UPDATING);
			for (DisembodiedChunk chunk : missing.values()) {
				// Each fetched chunk becomes a source for the operations built next.
				sources.put(chunk.getHash(), fetchChunk(target, chunk));
				progress.onProcessedBytes(chunk.getLength());
			}
		}

		// Operations are built and sorted before the installed manifest is removed, so a failure
		// up to here leaves the installed record in place.
		List<UpdateOperation> operations = sort(createOperations(target, sources));
		log.info("{}: {} chunks to get, {} operations", target, missing.size(), operations.size());
		// From here on the old version is no longer whole.
		updateStateService.removeInstalledManifest(target.getDlcName());
		callback.onStateChange(target, UpdateCallback.UpdateState.UPDATING);
		for (UpdateOperation operation : operations) {
			// Checked between operations. The thrown InterruptedException makes onFailed report
			// CANCELLED, and by then the installed manifest is already gone.
			if (Thread.interrupted()) {
				throw new InterruptedException("update cancelled");
			}
			operation.run();
			progress.onProcessedBytes(operation.length());
		}

		callback.onStateChange(target, UpdateCallback.UpdateState.REMOVING_OLD_FILES);
		Set<String> paths = new HashSet<>();
		for (ChopsFile<DisembodiedChunk> file : target.getFiles()) {
			paths.add(file.getPath());
			// setLength trims a file that held a longer old version and grows one that is shorter;
			// rw mode creates a file that does not exist yet.
			try (RandomAccessFile f = new RandomAccessFile(new File(dlcRoot, file.getPath()), "rw")) {
				f.setLength(file.getLength());
			}
		}
		if (installed != null) {
			for (ChopsFile<DisembodiedChunk> file : installed.getFiles()) {
				if (!paths.contains(file.getPath())) {
					// Deletes only the files the target no longer lists. A failed delete does not
					// stop the update.
					new File(dlcRoot, file.getPath()).delete();
				}
			}
		}
		// The new manifest is stored only after every file has been written and trimmed, and only
		// then is the update state for this DLC cleared.
		updateStateService.storeInstalledManifest(target);
		updateStateService.removeUpdateState(target.getDlcName());
		progress.completeRemaining();
	}

	private static boolean isInPlace(FileSystemChunk source, File file, long offset) {
		// A chunk counts as in place when its source is the same File (compared as a path) at the
		// same start offset; such a chunk needs no write.
		return source != null && source.getFile().equals(file) && source.getStartOffsetInFile() == offset;
	}

	private List<UpdateOperation> createOperations(ChopsDlcManifest<DisembodiedChunk> target,
			Map<String, FileSystemChunk> sources) throws IOException {
		File dlcDirectory = updateStateService.getDlcDirectory();
		File dlcRoot = new File(dlcDirectory, target.getDlcName());
		List<UpdateOperation> operations = new ArrayList<>();
		for (ChopsFile<DisembodiedChunk> file : target.getFiles()) {
			// A file with no chunks gets its own operation so that it still exists; the loop below
			// adds nothing for it.
			if (file.getChunks().isEmpty()) {
				operations.add(new CreateEmptyFileUpdateOperation(dlcDirectory, target, file));
			}
			long offset = 0;
			for (DisembodiedChunk chunk : file.getChunks()) {
				FileSystemChunk source = sources.get(chunk.getHash());
				if (!isInPlace(source, new File(dlcRoot, file.getPath()), offset)) {
					// One operation for each misplaced chunk occurrence, each with a single write
					// target.
					UpdateOperationImpl operation = new UpdateOperationImpl(dlcDirectory, target, source);
					operation.addWriteTarget(file, offset, chunk);
					operations.add(operation);
				}
				offset += chunk.getLength();
			}
		}

		// An operation writing a block that another reads must wait for that reader.
		Map<String, List<UpdateOperation>[]> slots = new HashMap<>();
		// Fills the slot map: for each canonical path, one list per 64 KiB block holding the
		// operations that claimed that block.
		for (UpdateOperation operation : operations) {
			operation.reserveBlocks(slots);
		}
		for (Map.Entry<String, List<UpdateOperation>[]> e : slots.entrySet()) {
			for (List<UpdateOperation> claims : e.getValue()) {
				if (claims == null) {
					continue;
				}
				for (UpdateOperation reader : claims) {
					// A claimant counts as a reader of this block only if its source file is this
					// path; it then depends on every other claimant that writes this path. Sharing
					// a block is enough, so ranges in the same block that do not overlap still get
					// an edge.
					if (!e.getKey().equals(reader.getSourceCanonicalPath())) {
						continue;
					}
					for (UpdateOperation writer : claims) {
						if (writer != reader && writer.getTargetCanonicalPaths().contains(e.getKey())) {
							reader.addDependency(writer);
						}
					}
				}
			}
		}
		return operations;
	}

	/** Orders the operations so that each runs before its dependencies. */
	private static List<UpdateOperation> sort(List<UpdateOperation> operations) throws IOException {
		List<UpdateOperation> order = new ArrayList<>();
		for (UpdateOperation operation : operations) {
			visit(operation, order);
		}
		// visit appends each operation after its dependencies, and reversing puts each reader
		// before the writers that overwrite its source. For example, if A reads what B writes, A
		// depends on B, visit gives [B, A], and the reversed order is [A, B].
		Collections.reverse(order);
		return order;
	}

	private static void visit(UpdateOperation operation, List<UpdateOperation> order)
			throws IOException {
		// Skips operations already VISITING or DONE; nothing here resets the marks, so an
		// operation is visited at most once.
		if (operation.getMark() != TopologicalSortMarker.NONE) {
			return;
		}
		operation.setMark(TopologicalSortMarker.VISITING);
		// Iterates over a copy, so changes to the dependency list during the loop do not disturb
		// the iteration.
		for (UpdateOperation dependency : ImmutableList.copyOf(operation.getDependencies())) {
			if (dependency.getMark() == TopologicalSortMarker.VISITING) {
				// A cycle: once this operation has its source aside, nothing waits for it.
				operation.createSelfContainedOperation();
				// Dependencies left unvisited here are still reached from the outer loop in sort.
				break;
			}
			visit(dependency, order);
		}
		operation.setMark(TopologicalSortMarker.DONE);
		order.add(operation);
	}
}
