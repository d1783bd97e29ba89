/*
 * Immutable entry for one test a DLC brings, built by Jackson; only the test and version are
 * stored as given, while the other fields get defaults so their getters never return null.
 */
package com.nornetec.arielle.productdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.google.common.collect.ImmutableSet;

/**
 * A test that a DLC provides: its version, how strongly it is recommended over the other tests,
 * its flags and what it requires of the device. In JSON the test is its Java constant name, so its
 * family must be loaded in the test database.
 */
public class DlcProvidedBenchmarkTest {
    /**
     * May be null if the JSON has no benchmarkTest.
     */
    private final TestAndPresetType benchmarkTest;
    private final String version;
    private final Double recommendation;
    private final ImmutableSet<DlcProvidedTestFlag> flags;
    private final CompatibilityRequirements requirements;

    @JsonCreator
    public DlcProvidedBenchmarkTest(@JsonProperty("benchmarkTest") TestAndPresetType benchmarkTest,
            @JsonProperty("version") String version,
            @JsonProperty("recommendation") Double recommendation,
            @JsonProperty("flags") ImmutableSet<DlcProvidedTestFlag> flags,
            @JsonProperty("requirements") CompatibilityRequirements requirements) {
        // Absent entries read as no recommendation (0), no flags and no requirements.
        this.benchmarkTest = benchmarkTest;
        this.version = version;
        // A missing recommendation becomes 0.0, so it can be unboxed and compared without a null
        // check.
        this.recommendation = recommendation == null ? 0.0 : recommendation;
        this.flags = flags == null ? ImmutableSet.<DlcProvidedTestFlag>of() : flags;
        // The default comes from CompatibilityRequirements' own null handling: SDK 0, GLES 2.0 and
        // empty sets.
        this.requirements = requirements == null
                ? new CompatibilityRequirements(null, null, null, null) : requirements;
    }

    public TestAndPresetType getBenchmarkTest() {
        return benchmarkTest;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Boxed, yet never null.
     */
    public Double getRecommendation() {
        return recommendation;
    }

    public ImmutableSet<DlcProvidedTestFlag> getFlags() {
        return flags;
    }

    /**
     * Never null; a test without requirements gets the default object built above.
     */
    public CompatibilityRequirements getRequirements() {
        return requirements;
    }
}
