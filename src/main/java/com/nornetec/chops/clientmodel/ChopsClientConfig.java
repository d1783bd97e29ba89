/*
 * Holds the client's settings through plain getters and setters. The flag and listener getters
 * return copies, so callers cannot change the held collections through them. Flags and listeners
 * can only be added, never removed.
 */
package com.nornetec.chops.clientmodel;

import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * What the client works on: the product version whose DLCs it handles, whether it may use the
 * network, where DLCs are installed ({@code <install dir>/dlc/<dlc name>/}) and where side-load
 * packages are found, its flags and its state listeners.
 */
public class ChopsClientConfig {
	/**
	 * Null until set; getProduct throws NullPointerException while it is unset.
	 */
	private ProductVersionKey productVersionKey;
	/**
	 * Network use is on unless turned off.
	 */
	private boolean allowNetUsage = true;
	private File installDir;
	private File sideloadDir;
	/**
	 * Final with no setter, so the list is always empty.
	 */
	private final ImmutableList<BenchmarkTestFamily> ignoredTests = ImmutableList.of();
	/**
	 * addClientFlags only adds; a flag given twice is held once, and no flag can be removed.
	 */
	private final Set<ChopsClientFlags> clientFlags = EnumSet.noneOf(ChopsClientFlags.class);
	/**
	 * Keeps insertion order and duplicates, so a listener added twice is held twice.
	 */
	private final List<ChopsStateListener> stateListeners = new ArrayList<>();

	public ProductVersionKey getProductVersionKey() {
		return productVersionKey;
	}

	public void setProductVersionKey(ProductVersionKey productVersionKey) {
		this.productVersionKey = productVersionKey;
	}

	public Product getProduct() {
		return productVersionKey.getProduct();
	}

	public boolean isAllowNetUsage() {
		return allowNetUsage;
	}

	public void setAllowNetUsage(boolean allowNetUsage) {
		this.allowNetUsage = allowNetUsage;
	}

	public File getInstallDir() {
		return installDir;
	}

	public void setInstallDir(File installDir) {
		this.installDir = installDir;
	}

	/** Null for the engine's default, {@code <install dir>/packages}. */
	public File getSideloadDir() {
		return sideloadDir;
	}

	public void setSideloadDir(File sideloadDir) {
		this.sideloadDir = sideloadDir;
	}

	/** The test families whose DLCs the product state leaves out. */
	public ImmutableList<BenchmarkTestFamily> getIgnoredTests() {
		return ignoredTests;
	}

	/**
	 * A copy: later addClientFlags calls do not change a set already returned.
	 */
	public ImmutableSet<ChopsClientFlags> getClientFlags() {
		return ImmutableSet.copyOf(clientFlags);
	}

	public void addClientFlags(Set<ChopsClientFlags> flags) {
		clientFlags.addAll(flags);
	}

	/**
	 * A copy, so a listener added later is not in a list already returned.
	 */
	public ImmutableList<ChopsStateListener> getStateListeners() {
		return ImmutableList.copyOf(stateListeners);
	}

	public void addStateListener(ChopsStateListener listener) {
		stateListeners.add(listener);
	}
}
