/*
 * Holds the mutable UI state of one downloadable benchmark package: its lifecycle state, error,
 * download progress figures, pending update manifests and installed manifest, alongside a fixed
 * list of its tests. Most mutable fields are volatile, so a value written on one thread is visible
 * to readers on another without locking. Each field is set on its own, so a reader may see some
 * new values beside some old ones. Members marked JsonIgnore, such as the manifests and the last
 * operation, are left out of JSON output. The nested DlcState enum marks which states are terminal
 * and groups the idle ones.
 */
package com.nornetec.chops.uimodel.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BenchmarkDto {

	private final String dlcName;
	/**
	 * The constructor always overwrites this default with the given initial state.
	 */
	private volatile DlcState dlcState = DlcState.NOT_DISCOVERED;
	private volatile String error;

	private volatile int progress = 0;
	private volatile int estimate = 0;
	private volatile double currentSpeed = 0.0;
	private volatile double updateSizeMb = 0.0;

	private final ImmutableList<BenchmarkTestDto> tests;
	
	@JsonIgnore
	private volatile List<ChopsDlcManifest<DisembodiedChunk>> updateTo;

	@JsonIgnore
	private volatile ChopsDlcManifest<DisembodiedChunk> installedManifest;

	private final boolean hidden;

	private DlcOperation lastOperation;

	@JsonIgnore
	public DlcOperation getLastOperation() { return lastOperation; }

	@JsonIgnore
	public void setLastOperation(DlcOperation lastOperation) { this.lastOperation = lastOperation; }

	/**
	 * A HashSet, so adding the same problem twice keeps one entry; getKnownProblems hands out this
	 * live set, not a copy.
	 */
	private Set<KnownProblem> knownProblems = new HashSet<>();

	public BenchmarkDto(String dlcName, DlcState initialState, ImmutableList<BenchmarkTestDto> tests, boolean hidden) {
		this.dlcName = dlcName;
		this.dlcState = initialState;
		this.tests = tests;
		this.hidden = hidden;
	}

	public String getDlcName() {
		return dlcName;
	}

	public DlcState getDlcState() {
		return dlcState;
	}

	public void setDlcState(DlcState toState) {
		this.dlcState = toState;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getEstimate() {
		return estimate;
	}

	public void setEstimate(int estimate) {
		this.estimate = estimate;
	}

	public double getCurrentSpeed() {
		return currentSpeed;
	}

	public void setCurrentSpeed(double currentSpeed) {
		this.currentSpeed = currentSpeed;
	}

	public ImmutableList<BenchmarkTestDto> getTests() {
		return tests;
	}

	/**
	 * Wraps the manifest in a one-element immutable list; ImmutableList.of rejects null, so a null
	 * manifest throws NullPointerException.
	 */
	public void setUpdateTo(ChopsDlcManifest<DisembodiedChunk> dlc) {
		setUpdateTo(ImmutableList.of(dlc));
	}

	public void setUpdateTo(List<ChopsDlcManifest<DisembodiedChunk>> dlcs) {
		this.updateTo = dlcs;
	}

	@JsonIgnore
	public List<ChopsDlcManifest<DisembodiedChunk>> getUpdateTo() {
		return updateTo;
	}

	@JsonIgnore
	public ChopsDlcManifest<DisembodiedChunk> getInstalledManifest() {
		return installedManifest;
	}

	public void setInstalledManifest(ChopsDlcManifest<DisembodiedChunk> installedManifest) {
		this.installedManifest = installedManifest;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Leaves out hidden, lastOperation, knownProblems and updateSizeMb.
	 */
	@Override
	public String toString() {
		return "BenchmarkDto{" +
				"dlcName='" + dlcName + '\'' +
				", dlcState=" + dlcState +
				", error='" + error + '\'' +
				", progress=" + progress +
				", estimate=" + estimate +
				", currentSpeed=" + currentSpeed +
				", tests=" + tests +
				", updateTo=" + updateTo +
				", installedManifest=" + installedManifest +
				'}';
	}

	/**
	 * Builds a new key from the DLC name on each call.
	 */
	public ChopsDlcToProductBindingKey getChopsDlcToProductBindingKey() {
		return new ChopsDlcToProductBindingKey(getDlcName());
	}

	public void addKnownProblem(KnownProblem kp) {
		knownProblems.add(kp);
	}

	public Set<KnownProblem> getKnownProblems() {
		return knownProblems;
	}

	public enum DlcOperation {
		INSTALL,
		UPDATE,
		UNINSTALL,
		NO_OPERATION,
		DISCOVERY
	}

	public enum DlcState {
		NOT_DISCOVERED,
		INSTALLED(true),
		INSTALLING,
		INSTALL_AVAILABLE(true),
		UPDATE_REQUIRED(true),
		NOT_AVAILABLE(true),
		UPDATING,
		UNINSTALLING,
		ERROR(true);

		/**
		 * IDLE_STATES holds every terminal state plus NOT_DISCOVERED, leaving out only INSTALLING,
		 * UPDATING and UNINSTALLING; ProductStateDto.isChopsWorking relies on this to detect work
		 * in progress.
		 */
		public static final ImmutableSet<DlcState> ALL = ImmutableSet.copyOf(values());
		public static final ImmutableSet<DlcState> IDLE_STATES = Sets.immutableEnumSet(INSTALLED, ERROR, NOT_DISCOVERED, NOT_AVAILABLE, INSTALL_AVAILABLE, UPDATE_REQUIRED);
		
		private final boolean terminalState;
		/**
		 * States declared without an argument, such as INSTALLING and NOT_DISCOVERED, default to
		 * non-terminal.
		 */
		DlcState() {
			this(false);
		}

		DlcState(boolean terminalState) {
			this.terminalState = terminalState;
		}
		
		public boolean isTerminalState() {
			return terminalState;
		}

		/**
		 * Only NOT_DISCOVERED is initial; it is neither terminal nor in progress, yet it counts as
		 * idle.
		 */
		public boolean isInitialState() {
			return this == NOT_DISCOVERED;
		}
	}

	public enum KnownProblem {
		VIDEO_ENCODER_MISSING_H264,
	}
}
