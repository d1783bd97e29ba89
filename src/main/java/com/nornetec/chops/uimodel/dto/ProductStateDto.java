/*
 * Holds the UI snapshot of a whole product: the discovery status, the list of benchmark DTOs and
 * the latest discovery result. The discovery status is replaced with a new DiscoveryStatus on each
 * change, so updating the state keeps the current progress and updating the progress keeps the
 * current state. Lookups by name scan the benchmark list in order and fall back to a detached
 * NOT_AVAILABLE placeholder instead of null. isChopsWorking and isOnlineDiscoveryInProgress derive
 * busy flags from these states.
 */
package com.nornetec.chops.uimodel.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.chops.client.DiscoveryCallback;
import com.nornetec.chops.client.impl.DiscoveryResult;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductStateDto {
	private static final Logger logger = LoggerFactory.getLogger(ProductStateDto.class);

	public interface TestUpdateListener {
		void onUpdate();
	}

	@JsonProperty("discovery")
	private DiscoveryStatus discovery = new DiscoveryStatus(DiscoveryCallback.DiscoveryState.NOT_STARTED, 0);

	public volatile ImmutableList<BenchmarkDto> benchmarks;

	private volatile DiscoveryResult discoveryResult;

	public ImmutableList<BenchmarkDto> getBenchmarks() {
		return this.benchmarks;
	}

	public void setBenchmarks(ImmutableList<BenchmarkDto> benchmarks) {
		this.benchmarks = benchmarks;
	}

	/**
	 * Every key receives an entry, a NOT_AVAILABLE placeholder when no benchmark matches, because
	 * findBenchmarkWithDlcName does not return null; a key repeated in dlcKeys makes build() throw
	 * IllegalArgumentException.
	 */
	public ImmutableMap<ChopsDlcKey, BenchmarkDto> findBenchmarksWithDlcKeys(Collection<ChopsDlcKey> dlcKeys) {
		ImmutableMap.Builder<ChopsDlcKey, BenchmarkDto> dtos = new ImmutableMap.Builder<>();
		for (ChopsDlcKey dlcKey : dlcKeys) {
			BenchmarkDto dto = this.findBenchmarkWithDlcName(dlcKey.getName());
			if (dto != null) {
				dtos.put(dlcKey, dto);
			}
		}

		return dtos.build();
	}

	@JsonIgnore
	public DiscoveryStatus getDiscoveryStatus() {
		return this.discovery;
	}

	@JsonIgnore
	private DiscoveryStatus setDiscoveryStatus(DiscoveryStatus discoveryStatus) {
		this.discovery = discoveryStatus;
		return this.discovery;
	}

	/**
	 * E.g. with status (DISCOVERING, 40), passing COMPLETED yields (COMPLETED, 40), because the
	 * progress carries over.
	 */
	public DiscoveryStatus updateDiscoveryState(final DiscoveryCallback.DiscoveryState discoveryState) {
		return this.setDiscoveryStatus(new DiscoveryStatus(discoveryState, discovery.getProgress()));
	}

	public DiscoveryStatus updateDiscoveryProgress(final int discoveryProgress) {
		return this.setDiscoveryStatus(new DiscoveryStatus(discovery.getDiscoveryState(), discoveryProgress));
	}

	public BenchmarkDto findBenchmarkWithManifest(ChopsDlcManifest<DisembodiedChunk> manifest) {
		return findBenchmarkWithDlcName(manifest.getDlcName());
	}

	/**
	 * Returns the first benchmark whose name equals dlcName. If the list is null or has no match,
	 * a new NOT_AVAILABLE DTO with no tests is returned instead; it is not added to the list, so
	 * later lookups never see changes made to it. A null dlcName throws NullPointerException once
	 * the list has any element.
	 */
	public BenchmarkDto findBenchmarkWithDlcName(String dlcName) {
		BenchmarkDto result = null;
		if (getBenchmarks() != null) {
			for (BenchmarkDto dto : this.getBenchmarks()) {
				if (dlcName.equals(dto.getDlcName())) {
					result = dto;
					break;
				}
			}
		}
		if (result == null) {
			result = new BenchmarkDto(dlcName, BenchmarkDto.DlcState.NOT_AVAILABLE, ImmutableList.of(), false);
		}

		return result;
	}

	public void setDiscoveryResult(DiscoveryResult discoveryResult) {
		this.discoveryResult = discoveryResult;
	}

	public DiscoveryResult getDiscoveryResult() {
		return this.discoveryResult;
	}


	/**
	 * Returns false only when discovery is in an idle state and every benchmark is in an idle
	 * DlcState, with a null list counting as all idle. Any non-idle discovery state, or any
	 * benchmark installing, updating or uninstalling, gives true.
	 */
	public boolean isChopsWorking() {
		boolean result = true;
		if (DiscoveryCallback.DiscoveryState.IDLE_STATES.contains(this.discovery.getDiscoveryState())) {
			if (getBenchmarks() != null) {
				for (BenchmarkDto b : getBenchmarks()) {
					if (!BenchmarkDto.DlcState.IDLE_STATES.contains(b.getDlcState())) {
						return result;
					}
				}
			}
			result = false;
		}
		return result;
	}

	/**
	 * Reports the discovery state and progress but not the discovery result.
	 */
	@Override
	public String toString() {
		return com.google.common.base.MoreObjects.toStringHelper(this)
				.add("discoveryState", this.discovery.getDiscoveryState())
				.add("discoveryProgress", this.discovery.getProgress()).add("benchmarks", this.benchmarks).toString();
	}

	/**
	 * True from the moment discovery leaves NOT_STARTED until it reaches a terminal state; each
	 * call also logs the state at info level.
	 */
	@JsonIgnore
	public boolean isOnlineDiscoveryInProgress() {
		logger.info("discovery state in isOnlineDiscoveryInProgress {}", discovery.getDiscoveryState());
		boolean started = discovery.getDiscoveryState() != DiscoveryCallback.DiscoveryState.NOT_STARTED;
		boolean ended = discovery.getDiscoveryState().isTerminalState();
		return started && !ended;
	}


	@JsonIgnore
	public int getDiscoveryProgress() {
		return discovery.getProgress();
	}
}
