/*
 * Holds a minimum SDK level, a minimum GLES version kept as text, a set of extension-name sets and
 * a set of driver names. Jackson builds it through the annotated constructor.
 * DlcProvidedBenchmarkTest also calls that constructor with all nulls to get the default
 * requirements.
 */
package com.nornetec.arielle.productdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.Version;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Immutable requirements built from JSON through the annotated constructor; every field is final
 * and set once.
 */
public class CompatibilityRequirements {
    /**
     * Declared as Integer, but never null after construction.
     */
    private final Integer sdkVersion;
    private final String glesVersion;
    /**
     * Each element is a set of extension names; this class gives the grouping no meaning of its
     * own.
     */
    private final ImmutableSet<Set<String>> glesExtensions;
    private final ImmutableSet<String> incompatibleGlesDrivers;

    @JsonCreator
    public CompatibilityRequirements(@JsonProperty("sdkVersion") Integer sdkVersion,
            @JsonProperty("glesVersion") String glesVersion,
            @JsonProperty("glesExtensions") ImmutableSet<Set<String>> glesExtensions,
            @JsonProperty("incompatibleGlesDrivers") ImmutableSet<String> incompatibleGlesDrivers) {

        // Jackson passes null for any property absent from the JSON. These defaults mean no getter
        // returns null: a missing entry reads as SDK 0, GLES "2.0", and empty sets.
        if (sdkVersion == null) sdkVersion = 0;
        if (glesVersion == null) glesVersion = "2.0";
        if (glesExtensions == null) glesExtensions = ImmutableSet.of();
        if (incompatibleGlesDrivers == null) incompatibleGlesDrivers = ImmutableSet.of();

        this.sdkVersion = sdkVersion;
        this.glesVersion = glesVersion;
        this.glesExtensions = glesExtensions;
        this.incompatibleGlesDrivers = incompatibleGlesDrivers;
    }

    public Integer getMinSdkVersion() {
        return sdkVersion;
    }

    /**
     * Parses the stored text into a new Version on every call; when the JSON gave no version, the
     * text parsed is "2.0".
     */
    public Version getMinGlesVersion() {
        return new Version(glesVersion);
    }

    public ImmutableSet<Set<String>> getGlesExtensions() {
        return glesExtensions;
    }

    public ImmutableSet<String> getIncompatibleGlesDrivers() {
        return incompatibleGlesDrivers;
    }
}
