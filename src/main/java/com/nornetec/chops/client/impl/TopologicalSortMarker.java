/*
 * NONE is unvisited, VISITING is on the current path, and DONE is already ordered.
 */
package com.nornetec.chops.client.impl;

/** Marks of the depth-first topological sort of update operations. */
public enum TopologicalSortMarker {
	NONE, VISITING, DONE
}
