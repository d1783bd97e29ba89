/*
 * Holds one benchmark test's per-device state for JSON output. Identity, the hidden flag and
 * requirements are fixed; compatibility, recommendation, promo and version stay mutable. It is
 * built either bare from a TestAndPresetType or from a DlcProvidedBenchmarkTest, whose flags set
 * hidden and promo. Jackson writes the properties in alphabetical order and omits nulls, and the
 * requirements, recommendation and hidden values are kept out of the JSON.
 */
package com.nornetec.booga.productstate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.productdb.CompatibilityRequirements;
import com.nornetec.arielle.productdb.DlcProvidedBenchmarkTest;
import com.nornetec.arielle.productdb.DlcProvidedTestFlag;

/**
 * Describes state of a specific benchmark test on a device. Supports JSON.
 */
@JsonPropertyOrder(alphabetic = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class BenchmarkTestState {

	/**
	 * This stays null until setCompatibilityIssue is called, and a null issue is left out of the
	 * JSON.
	 */
	private CompatibilityIssue compatibilityIssue;
	/**
	 * This defaults to true, and no constructor changes it.
	 */
	private boolean compatible = true;
	private final TestAndPresetType benchmarkTest;
	private boolean promo = false;
	private Version version;
	/**
	 * It is boxed so that unknown (null, omitted from JSON) differs from false until
	 * setPromoAppInstalled runs.
	 */
	private Boolean promoAppInstalled;
	/**
	 * The bare constructor sets this to 0.0, not null.
	 */
	private Double recommendation;
	private String promoUrl;
	private boolean recommended;
	private final boolean hidden;
	private final CompatibilityRequirements requirements;

	/**
	 * Every constructor funnels here. Compatibility, the recommended flag, the promo app state and
	 * the URL are left for setters.
	 */
	private BenchmarkTestState(TestAndPresetType benchmarkTest,
							   Version version, Double recommendation, boolean hidden,
							   boolean promo, CompatibilityRequirements requirements) {
		this.benchmarkTest = benchmarkTest;
		this.version = version;
		this.recommendation = recommendation;
		this.hidden = hidden;
		this.promo = promo;
		this.requirements = requirements;
	}

	public BenchmarkTestState(TestAndPresetType benchmarkTest) {
		// A bare state has no version, a recommendation of 0.0, is neither hidden nor promo, and
		// has no requirements.
		this(benchmarkTest, null, 0.0, false, false, null);
	}

	public BenchmarkTestState(DlcProvidedBenchmarkTest configuration) {
		// The configuration's version is parsed into a Version, and its HIDDEN and PROMO flags
		// become the two booleans.
		this(configuration.getBenchmarkTest(),
				new Version(configuration.getVersion()),
				configuration.getRecommendation(),
				configuration.getFlags().contains(DlcProvidedTestFlag.HIDDEN),
				configuration.getFlags().contains(DlcProvidedTestFlag.PROMO),
				configuration.getRequirements());
	}

	public TestAndPresetType getBenchmarkTest() {
		return benchmarkTest;
	}

	@Deprecated
	public BenchmarkTestFamily getBenchmarkTestFamily() {
		return benchmarkTest.getBenchmarkTestFamily();
	}

	@Deprecated
	public Preset getPreset() {
		return benchmarkTest.getPreset();
	}

	public boolean isCompatible() {
		return compatible;
	}

	public boolean isPromo() {
		return promo;
	}

	public Boolean isPromoAppInstalled() {
		return promoAppInstalled;
	}

	public void setPromoAppInstalled(boolean promoAppInstalled) {
		this.promoAppInstalled = promoAppInstalled;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public String getPromoUrl() {
		return promoUrl;
	}


	@JsonIgnore
	public boolean isHidden(){
		return hidden;
	}

	public void setCompatibilityIssue(CompatibilityIssue compatibilityIssue) {
		this.compatibilityIssue = compatibilityIssue;
	}

	public CompatibilityIssue getCompatibilityIssue() {
		return compatibilityIssue;
	}

	public boolean isRecommended(){
		return recommended;
	}

	@JsonIgnore
	public Double getRecommendation() {
		return recommendation;
	}

	@JsonIgnore
	public CompatibilityRequirements getRequirements() {
		return requirements;
	}


	public void setRecommendation(Double recommendation) {
		this.recommendation = recommendation;
	}

	public void setCompatible(boolean compatible) {
		this.compatible = compatible;
	}

	public void setPromoUrl(String promoUrl) {
		this.promoUrl = promoUrl;
	}

	public void setRecommended(boolean recommended) {
		this.recommended = recommended;
	}

}
