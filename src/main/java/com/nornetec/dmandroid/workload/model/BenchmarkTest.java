/*
 * Lists the benchmark tests, each tied to a preset and a version string, and maps external names
 * back to constants. Camel-case names come from the constant name, not from the stored name.
 */
package com.nornetec.dmandroid.workload.model;

public enum BenchmarkTest {
    UNKNOWN("unknown", Preset.CUSTOM, "0"), 
    ICE_STORM_PERFORMANCE("iceStorm", Preset.PERFORMANCE, "1.1"), 
    ICE_STORM_EXTREME("iceStormX", Preset.EXTREME, "1.1"), 
    ICE_STORM_CUSTOM("iceStormCustom", Preset.CUSTOM, "1.1");

    public boolean isPreset(Preset preset)
    {
        return this.preset == preset;
    }
    
    public Preset getPreset()
    {
        return preset;
    }

	private String name;
    private Preset preset;
	private String version;

	public String getCamelCaseName()
	{
		StringBuilder builder = new StringBuilder();
		
		// Uses the enum constant name, e.g. ICE_STORM_EXTREME becomes IceStormExtreme, while
		// getName returns the stored name such as iceStormX.
		String[] splitted = name().split("_");
		for (String s: splitted) {
			builder.append(capitalize(s));
		}
		
		return builder.toString();
	}
	
	private static String capitalize(String s) {
		// Empty pieces are returned unchanged, so they add nothing to the result.
		if (s.length() > 0) {
			char[] stringArray = s.toLowerCase().toCharArray();
			stringArray[0] = Character.toUpperCase(stringArray[0]);
			s = new String(stringArray);
		}
		return s;
	}
	
	BenchmarkTest(String name, Preset preset, String version) {
		this.name = name;
        this.preset = preset;
		this.version = version;
	}

	public String getName() {
		return name;
	}

    public String getVersion() {
		return version;
	}

	/**
	 * Compares with the stored name, e.g. iceStormX gives ICE_STORM_EXTREME; any unmatched name,
	 * including null, falls back to UNKNOWN.
	 */
	public static BenchmarkTest getByName(String matchToName) {
		for (BenchmarkTest test : BenchmarkTest.values()) {
			if (test.name.equals(matchToName)) {
				return test;
			}
		}
		return BenchmarkTest.UNKNOWN;
	}
}
