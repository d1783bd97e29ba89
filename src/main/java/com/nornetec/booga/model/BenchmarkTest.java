/*
 * Lists the benchmark tests, each with a short name, a preset that decides whether it is custom,
 * and a version string. Two static lists group the custom and the non-custom tests, and both
 * lookups return UNKNOWN when nothing matches.
 */
package com.nornetec.booga.model;

import com.google.common.collect.ImmutableList;

public enum BenchmarkTest
{
    UNKNOWN("unknown", Preset.UNKNOWN, "0"),

    ICE_STORM_PERFORMANCE("iceStorm", Preset.PERFORMANCE, "1.1"),
    ICE_STORM_EXTREME("iceStormX", Preset.EXTREME, "1.1"),

    ICE_STORM_PERFORMANCE_CUSTOM("iceStormC", Preset.CUSTOM_PERFORMANCE, "1.1"),
    ICE_STORM_EXTREME_CUSTOM("iceStormXC", Preset.CUSTOM_EXTREME, "1.1");

    public static final ImmutableList<BenchmarkTest> ICE_STORM_CUSTOM_TESTS = ImmutableList.of(ICE_STORM_PERFORMANCE_CUSTOM, ICE_STORM_EXTREME_CUSTOM);

    public static final ImmutableList<BenchmarkTest> PROPER_TESTS = ImmutableList.of(ICE_STORM_PERFORMANCE, ICE_STORM_EXTREME);

    private Preset preset;
    private String name;
    private String version;

    private BenchmarkTest(String name, Preset preset, String version)
    {
        this.name = name;
        this.preset = preset;
        this.version = version;
    }

    public boolean isPreset(Preset matchPreset)
    {
        return preset == matchPreset;
    }

    public Preset getPreset()
    {
        return preset;
    }

    public boolean isCustom()
    {
        return preset.isCustom();
    }

    public String getAllCapsUnderscoreName()
    {
        return name();
    }

    /**
     * Returns the short name given at construction, such as "iceStormXC", not the constant name.
     */
    public String getPresetLetterName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    /**
     * Matches against the constant name, e.g. "ICE_STORM_EXTREME"; a null argument matches nothing
     * and yields UNKNOWN.
     */
    public static BenchmarkTest getByAllCapsUnderscoreName(String matchToName)
    {
        for (BenchmarkTest bt : values())
        {
            if (bt.getAllCapsUnderscoreName().equals(matchToName))
            {
                return bt;
            }
        }

        return UNKNOWN;
    }

    /**
     * Matches the short name instead, so "iceStormX" gives ICE_STORM_EXTREME; the comparison is
     * case-sensitive.
     */
    public static BenchmarkTest getByName(String matchToName)
    {
        for (BenchmarkTest bt : values())
        {
            if (bt.name.equals(matchToName))
            {
                return bt;
            }
        }

        return UNKNOWN;
    }
}
