/*
 * States of the whole client, with predicates that group them: DISCOVERING and WORKING count as
 * working, and IDLE and WORKING mean discovery is done.
 */
package com.nornetec.chops.clientmodel;

/** What the client as a whole is doing. */
public enum OverallState {
	/** No discovery has run yet. */
	UNKNOWN,
	DISCOVERING,
	/** A discovery has run and no DLC is being installed, updated or uninstalled. */
	IDLE,
	/** DLCs are being installed, updated or uninstalled. */
	WORKING;

	public boolean isWorking() {
		// UNKNOWN and IDLE are the only states that are not working.
		return this == DISCOVERING || this == WORKING;
	}

	public boolean isDiscovering() {
		return this == DISCOVERING;
	}

	public boolean isDiscoveryDone() {
		return this == IDLE || this == WORKING;
	}
}
