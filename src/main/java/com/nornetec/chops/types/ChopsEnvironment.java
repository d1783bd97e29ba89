/*
 * Environments the client can run in; only NO_NET forbids network use.
 */
package com.nornetec.chops.types;

/**
 * Where the client gets its content. LIVE uses the content server that the environment's service
 * config names; NO_NET uses no network at all, only installed and side-loaded packages.
 */
public enum ChopsEnvironment {
	LIVE, NO_NET;

	public boolean isNetUsageAllowed() {
		return this != NO_NET;
	}
}
