/*
 * Captures one state change as immutable maps. DLC queries fall back to defaults for absent
 * entries: NOT_DISCOVERED, an empty error and SimpleProgress.ZERO. The start and stop queries
 * compare the before and after states of the whole client or of one DLC.
 */
package com.nornetec.chops.clientmodel;

import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.progress.SimpleProgress;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;

/**
 * One change of the client's state: the overall state and each DLC's state before and after, with
 * the progress, errors and per-DLC progress after it.
 */
public class ChopsTransition {
	/**
	 * Used only by the start and stop queries and toString; the public getter returns the after
	 * state.
	 */
	private final OverallState fromOverallState;
	private final OverallState toOverallState;
	private final Progress progress;
	private final ImmutableMap<ChopsDlcToProductBindingKey, InstallState> fromDlcStates;
	private final ImmutableMap<ChopsDlcToProductBindingKey, InstallState> toDlcStates;
	private final ImmutableMap<ChopsDlcToProductBindingKey, String> dlcErrors;
	private final ImmutableMap<ChopsDlcToProductBindingKey, Progress> dlcProgress;

	public ChopsTransition(OverallState fromOverallState, OverallState toOverallState, Progress progress,
			Map<ChopsDlcToProductBindingKey, InstallState> fromDlcStates,
			Map<ChopsDlcToProductBindingKey, InstallState> toDlcStates,
			Map<ChopsDlcToProductBindingKey, String> dlcErrors,
			Map<ChopsDlcToProductBindingKey, Progress> dlcProgress) {
		this.fromOverallState = fromOverallState;
		this.toOverallState = toOverallState;
		this.progress = progress;
		// copyOf snapshots each map, so later changes to the caller's maps do not show here, and a
		// null key or value is rejected.
		this.fromDlcStates = ImmutableMap.copyOf(fromDlcStates);
		this.toDlcStates = ImmutableMap.copyOf(toDlcStates);
		this.dlcErrors = ImmutableMap.copyOf(dlcErrors);
		this.dlcProgress = ImmutableMap.copyOf(dlcProgress);
	}

	public OverallState getOverallState() {
		return toOverallState;
	}

	/** Discovery progress while discovering, else the progress last reported by a DLC's work. */
	public Progress getProgress() {
		return progress;
	}

	/** The client started working. */
	public boolean isStopIdle() {
		return !fromOverallState.isWorking() && toOverallState.isWorking();
	}

	/** The client stopped working. */
	public boolean isStartIdle() {
		return fromOverallState.isWorking() && !toOverallState.isWorking();
	}

	/**
	 * A DLC absent from the after map counts as NOT_DISCOVERED.
	 */
	public InstallState getDlcInstallState(ChopsDlcToProductBindingKey dlc) {
		InstallState state = toDlcStates.get(dlc);
		return state == null ? InstallState.NOT_DISCOVERED : state;
	}

	public ImmutableMap<ChopsDlcToProductBindingKey, InstallState> getDlcInstallStateMap() {
		return toDlcStates;
	}

	/** The DLC's error, "" when it has none. */
	public String getDlcError(ChopsDlcToProductBindingKey dlc) {
		String error = dlcErrors.get(dlc);
		return error == null ? "" : error;
	}

	public Progress getDlcProgress(ChopsDlcToProductBindingKey dlc) {
		Progress p = dlcProgress.get(dlc);
		return p == null ? SimpleProgress.ZERO : p;
	}

	public boolean isStartWorkingOnDlc(ChopsDlcToProductBindingKey dlc) {
		// A DLC absent from the before map counts as not working; for example absent, then
		// INSTALLING, gives true.
		return !wasWorking(dlc) && getDlcInstallState(dlc).isWorking();
	}

	public boolean isStopWorkOnDlc(ChopsDlcToProductBindingKey dlc) {
		return wasWorking(dlc) && !getDlcInstallState(dlc).isWorking();
	}

	/** Any of the DLCs works after this change. */
	public boolean isWorkingOnDlcs(Collection<ChopsDlcToProductBindingKey> dlcs) {
		// An empty collection gives false.
		for (ChopsDlcToProductBindingKey dlc : dlcs) {
			if (getDlcInstallState(dlc).isWorking()) {
				return true;
			}
		}
		return false;
	}

	/** Any of the DLCs stopped working with this change. */
	public boolean isStopWorkingOnDlcs(Collection<ChopsDlcToProductBindingKey> dlcs) {
		// Returns at the first DLC that stopped.
		for (ChopsDlcToProductBindingKey dlc : dlcs) {
			if (isStopWorkOnDlc(dlc)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An absent before state counts as not working, matching getDlcInstallState's NOT_DISCOVERED
	 * default.
	 */
	private boolean wasWorking(ChopsDlcToProductBindingKey dlc) {
		InstallState state = fromDlcStates.get(dlc);
		return state != null && state.isWorking();
	}

	@Override
	public String toString() {
		// Leaves out the before DLC states and the per-DLC progress.
		return MoreObjects.toStringHelper(this).add("overall", fromOverallState + " -> " + toOverallState)
				.add("progress", progress).add("dlcs", toDlcStates).add("errors", dlcErrors).toString();
	}
}
