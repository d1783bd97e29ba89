/*
 * Describes one test within a benchmark package: its fixed family and preset, plus flags for
 * device compatibility, recommendation, promotion and hiding. A chain of telescoping constructors
 * fills in defaults, each delegating to the next longer one until the six-argument constructor
 * sets the fields. Compatibility, recommendation, promo URL and promo-app-installed can change
 * after construction; version, hidden and promo cannot.
 */
package com.nornetec.chops.uimodel.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.DlcDefinition;
import com.nornetec.arielle.model.types.Preset;

public class BenchmarkTestDto {
	private final BenchmarkTestFamily benchmarkTestFamily;
	private final Preset preset;
	// is given compatible to this device?
	private boolean compatible = true;
	private String version;
	// is recommended for this device?
	private boolean recommended;
	private final boolean hidden;
	private boolean promoAppInstalled;
	private boolean promo = false;
	private String promoUrl;

	/**
	 * promoAppInstalled and promoUrl are not set here, so every instance starts with false and
	 * null for them.
	 */
	public BenchmarkTestDto(final BenchmarkTestFamily benchmarkTestFamily, final Preset preset, final String version,
			boolean recommended, final boolean hidden, final boolean promo) {
		this.benchmarkTestFamily = benchmarkTestFamily;
		this.preset = preset;
		this.version = version;
		this.recommended = recommended;
		this.hidden = hidden;
		this.promo = promo;
	}

	public BenchmarkTestDto(final BenchmarkTestFamily benchmarkTestFamily, final Preset preset, final String version,
			boolean recommended, final boolean hidden) {
		this(benchmarkTestFamily, preset, version, recommended, hidden, false);
	}

	public BenchmarkTestDto(final BenchmarkTestFamily benchmarkTestFamily, final Preset preset, final String version,
			boolean recommended) {
		this(benchmarkTestFamily, preset, version, recommended, false);
	}

	public BenchmarkTestDto(final BenchmarkTestFamily benchmarkTestFamily, final Preset preset, final String version) {
		this(benchmarkTestFamily, preset, version, false);
	}

	/**
	 * Defaults version to an empty string and hidden and promo to false; e.g. new
	 * BenchmarkTestDto(f, p, true) reaches the full constructor as (f, p, "", true, false, false).
	 */
	public BenchmarkTestDto(final BenchmarkTestFamily benchmarkTestFamily, final Preset preset, boolean recommended) {
		this(benchmarkTestFamily, preset, "", recommended);
	}

	public BenchmarkTestDto(final BenchmarkTestFamily benchmarkTestFamily, final Preset preset) {
		this(benchmarkTestFamily, preset, "");
	}

	/**
	 * Copies only family, preset and recommended from the configuration, so the version comes out
	 * empty and the test is neither hidden nor promo.
	 */
	public BenchmarkTestDto(final DlcDefinition.BenchmarkConfiguration config) {
		this(config.getBenchmarkTestFamily(), config.getPreset(), config.isRecommended());
	}

	public BenchmarkTestFamily getBenchmarkTestFamily() {
		return this.benchmarkTestFamily;
	}

	public Preset getPreset() {
		return this.preset;
	}

	public void setRecommended(final boolean recommended) {
		this.recommended = recommended;
	}

	public boolean isRecommended() {
		return this.recommended;
	}

	public void setCompatible(final boolean compatible) {
		this.compatible = compatible;
	}

	public boolean isCompatible() {
		return this.compatible;
	}

	public String getVersion() {
		return this.version;
	}

	public boolean isPromo() {
		return promo;
	}
	
	public boolean isPromoAppInstalled() {
		return promoAppInstalled;
	}
	
	public String getPromoUrl() {
		return promoUrl;
	}

	public void setPromoUrl(String promoUrl) {
		this.promoUrl = promoUrl;
		
	}

	public void setPromoAppInstalled(boolean promoAppInstalled) {
		this.promoAppInstalled = promoAppInstalled;
	}

	/**
	 * Unlike the other flags, hidden is kept out of JSON output.
	 */
	@JsonIgnore
	public boolean isHidden() {
		return this.hidden;
	}
}
