/*
 * Maps legacy test identifiers to a TestAndPresetType and a Version. Custom entries also record
 * the base Preset they were derived from. Every lookup scans values() in declaration order,
 * returns the first match, and falls back to UNKNOWN rather than null. getByName matches either
 * the type's camel-case name or the composite custom name. getByNameWithLegacySupport does the
 * same without regard to case, after first mapping two old spellings to the performance entry.
 */
package com.nornetec.booga.model;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.testdbloaders.AllTestAndPresetTypes;
import com.nornetec.arielle.model.testdbloaders.UnknownTestAndPresetType;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.google.common.collect.ImmutableList;

import java.util.Locale;

@Deprecated
public enum LegacyAndroidBmTest {
	/**
	 * Unknown test (error case)
	 */
	UNKNOWN(UnknownTestAndPresetType.UNKNOWN, new Version("0")),
	/**
	 * Ice Storm
	 */
	ICE_STORM_PERFORMANCE(AllTestAndPresetTypes.ICE_STORM_PERFORMANCE, new Version("1.2")),
	/**
	 * Ice Storm Extreme
	 */
	ICE_STORM_EXTREME(AllTestAndPresetTypes.ICE_STORM_EXTREME, new Version("1.2")),
	/**
	 * Ice Storm Unlimited
	 */
	ICE_STORM_UNLIMITED(AllTestAndPresetTypes.ICE_STORM_UNLIMITED, new Version("1.2")),

	/**
	 * All custom entries share one custom type and differ only by base preset, so
	 * getCustomBasePresetName is what tells them apart in name lookups.
	 */
	ICE_STORM_PERFORMANCE_CUSTOM(AllTestAndPresetTypes.ICE_STORM_CUSTOM, Preset.PERFORMANCE, new Version("0")),
	ICE_STORM_EXTREME_CUSTOM(AllTestAndPresetTypes.ICE_STORM_CUSTOM, Preset.EXTREME, new Version("")),
	ICE_STORM_UNLIMITED_CUSTOM(AllTestAndPresetTypes.ICE_STORM_CUSTOM, Preset.UNLIMITED, new Version("")),

	PCMA_WORK(AllTestAndPresetTypes.PCMA_WORK_DEFAULT, new Version("1.0")),
	;

	public static final ImmutableList<LegacyAndroidBmTest> ICE_STORM_CUSTOM_TESTS = ImmutableList.of(ICE_STORM_PERFORMANCE_CUSTOM,
			ICE_STORM_EXTREME_CUSTOM);

	public static final ImmutableList<LegacyAndroidBmTest> PROPER_TESTS = ImmutableList.of(ICE_STORM_PERFORMANCE, ICE_STORM_EXTREME, ICE_STORM_UNLIMITED);

	private final TestAndPresetType testAndPresetType;
	private final Version version;
	/**
	 * This is null for entries built with the two-argument constructor, so isPreset(null) is true
	 * for them.
	 */
	private final Preset customBasePreset;

	LegacyAndroidBmTest(TestAndPresetType testAndPresetType, Version version){
		this.testAndPresetType = testAndPresetType;
		this.version = version;
		customBasePreset = null;
	}

	LegacyAndroidBmTest(TestAndPresetType type, Preset customBasePreset, Version version) {
		this.testAndPresetType = type;
		this.version = version;
		this.customBasePreset = customBasePreset;
	}

	public boolean isPreset(Preset preset) {
		return customBasePreset == preset;
	}

	public Preset getPreset() {
		return customBasePreset;
	}

	/**
	 * This is decided by the type's preset, not by whether customBasePreset is set.
	 */
	public boolean isCustom(){
		return testAndPresetType.getPreset().isCustom();
	}

	public String getAllCapsUnderscoreName(){
		return name();
	}

	public String getCustomBasePresetName(){
		// A custom entry's name is the family camel-case name plus the base preset's short name
		// plus the custom preset's short name. UNKNOWN and non-custom entries instead return the
		// type's own camel-case name.
		if(isCustom() && testAndPresetType != UnknownTestAndPresetType.UNKNOWN){
			return testAndPresetType.getBenchmarkTestFamily().getCamelCaseName() + customBasePreset.getShortName() + testAndPresetType.getPreset().getShortName();
		}
		else{
			return testAndPresetType.getCamelCaseName();
		}
	}

	public String getPresetLetterName() {
		return testAndPresetType.getCamelCaseName();
	}

	public Version getVersion() {
		return version;
	}

	/**
	 * This is an exact, case-sensitive match on the constant's name, and an unmatched name gives
	 * UNKNOWN.
	 */
	public static LegacyAndroidBmTest getByAllCapsUnderscoreName(String matchToName){
		for(LegacyAndroidBmTest test : LegacyAndroidBmTest.values()){
			if(test.getAllCapsUnderscoreName().equals(matchToName)){
				return test;
			}
		}
		return LegacyAndroidBmTest.UNKNOWN;
	}

	public static LegacyAndroidBmTest getByName(String matchToName){
		for(LegacyAndroidBmTest test : LegacyAndroidBmTest.values()){
			// The earliest declared match wins. The custom entries share one camel-case type name,
			// so that name resolves to the first custom entry unless an earlier entry also
			// matches.
			if(test.testAndPresetType.getCamelCaseName().equals(matchToName) || test.getCustomBasePresetName().equals(matchToName)){
				return test;
			}
		}
		return LegacyAndroidBmTest.UNKNOWN;
	}

	public BenchmarkTestFamily getBenchmarkTestFamily() {
		return testAndPresetType.getBenchmarkTestFamily();
	}

	public TestAndPresetType getTestAndPresetType() {
		return testAndPresetType;
	}


	// The legacy names "icestorm" and "icestormp" map to the performance preset.
	public static LegacyAndroidBmTest getByNameWithLegacySupport(String name) {
		// Locale.ROOT keeps the lowercasing independent of the device locale.
		String nameLowerCased = name.toLowerCase(Locale.ROOT);
		if (nameLowerCased.equals("icestorm") || nameLowerCased.equals("icestormp")) {
			return ICE_STORM_PERFORMANCE;
		}

		for (LegacyAndroidBmTest test : LegacyAndroidBmTest.values()) {
			// Both sides are lowercased, so a name in any case matches.
			if (test.testAndPresetType.getCamelCaseName().toLowerCase(Locale.ROOT).equals(nameLowerCased)
					|| test.getCustomBasePresetName().toLowerCase(Locale.ROOT).equals(nameLowerCased)) {
				return test;
			}
		}
		return LegacyAndroidBmTest.UNKNOWN;
	}


}
