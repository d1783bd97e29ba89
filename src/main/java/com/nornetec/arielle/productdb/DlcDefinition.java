/*
 * Immutable DLC description built by Jackson; flags and the test list default to empty so callers
 * can iterate without null checks, while the name and size pass through as given.
 */
package com.nornetec.arielle.productdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

/**
 * A DLC of a product version: its name (the content client's name of the DLC), the download size
 * the pages show, its flags and the tests it provides.
 */
public class DlcDefinition {
    /**
     * Not defaulted, so an absent name reads as null here.
     */
    private final String dlcName;
    private final Integer size;
    private final ImmutableSet<DlcFlag> flags;
    private final ImmutableList<DlcProvidedBenchmarkTest> providedBenchmarkTests;

    @JsonCreator
    public DlcDefinition(@JsonProperty("dlcName") String dlcName,
            @JsonProperty("size") Integer size,
            @JsonProperty("flags") ImmutableSet<DlcFlag> flags,
            @JsonProperty("providedBenchmarkTests") ImmutableList<DlcProvidedBenchmarkTest> providedBenchmarkTests) {
        // Absent lists read as empty.
        this.dlcName = dlcName;
        // size is stored as given, so a missing size reads as null, unlike flags and the test
        // list.
        this.size = size;
        this.flags = flags == null ? ImmutableSet.<DlcFlag>of() : flags;
        this.providedBenchmarkTests = providedBenchmarkTests == null
                ? ImmutableList.<DlcProvidedBenchmarkTest>of() : providedBenchmarkTests;
    }

    public String getDlcName() {
        return dlcName;
    }

    public Integer getSize() {
        return size;
    }

    public ImmutableSet<DlcFlag> getFlags() {
        return flags;
    }

    /**
     * Never null; the list keeps the order the tests had in the JSON array.
     */
    public ImmutableList<DlcProvidedBenchmarkTest> getProvidedBenchmarkTests() {
        return providedBenchmarkTests;
    }
}
