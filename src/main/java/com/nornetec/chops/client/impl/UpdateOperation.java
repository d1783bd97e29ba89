/*
 * Defines the contract for in-place write steps. Each operation reserves the blocks it reads and
 * writes per canonical path. Those overlaps give the dependency edges. The edges are ordered by a
 * depth-first sort using the marks, and a cycle is broken by making an operation self-contained.
 */
package com.nornetec.chops.client.impl;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * One step of writing a DLC in place: it reads a chunk from a source and writes it to its
 * targets. Operations claim the blocks of the files they read and write; an operation whose target
 * overlaps another's source is a dependency of that other operation, and must run after it.
 */
public interface UpdateOperation extends Runnable {

	/**
	 * The byte offset in the source file where the chunk starts.
	 */
	long getSourceOffset();

	/**
	 * The chunk's length in bytes, which, with the offset, gives the blocks it touches.
	 */
	long length();

	/** Empty when the operation reads no file. */
	String getSourceCanonicalPath() throws IOException;

	/**
	 * Every file the chunk is written to; one source can have several targets.
	 */
	ImmutableList<String> getTargetCanonicalPaths() throws IOException;

	/** Adds this operation to the slots of every block it reads or writes, per canonical path. */
	void reserveBlocks(Map<String, List<UpdateOperation>[]> reservationSlotMap) throws IOException;

	/** The operations that overwrite this one's source, so must run after it. */
	List<UpdateOperation> getDependencies();

	/**
	 * Adds one edge of the dependency graph that the topological sort walks.
	 */
	void addDependency(UpdateOperation dependency);

	/**
	 * Read and set by the topological sort as it walks the operations.
	 */
	TopologicalSortMarker getMark();

	void setMark(TopologicalSortMarker marker);

	/**
	 * Copies the source aside now, so that the operation no longer reads the files being written
	 * and has no dependencies. Breaks a cycle of operations that overwrite each other's sources.
	 */
	void createSelfContainedOperation() throws IOException;
}
