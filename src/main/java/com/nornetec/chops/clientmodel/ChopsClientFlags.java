package com.nornetec.chops.clientmodel;

/** Switches how the client treats commands it cannot carry out. */
public enum ChopsClientFlags {
	/**
	 * A command that the current state does not allow is logged and ignored instead of throwing
	 * IllegalStateException.
	 */
	IGNORE_COMMANDS_IN_WRONG_STATE,
	/**
	 * A command on a DLC the product does not have is logged and ignored instead of throwing
	 * IllegalArgumentException.
	 */
	IGNORE_COMMANDS_ON_UNKNOWN_DLCS,
	/**
	 * A discovery asked for while the client is idle but the engine still holds locks (work of
	 * another engine user, or work still ending after a cancel) is logged and ignored instead of
	 * throwing IllegalStateException.
	 */
	IGNORE_ENGINE_LOCKS_ON_IDLE_TRANSITION
}
