/*
 * Holds the filter settings that the JSON export reads: which result levels to keep, whether only
 * explicitly selected tests count, and whether custom untyped scores are added. Three shared
 * presets are built from level sets computed once from ResultLevelType.values().
 */
package com.nornetec.arielle.export.impl;

import com.nornetec.arielle.model.types.ResultLevelType;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

public final class ExportParameters {

    /**
     * Sets.difference returns a live view, so it is copied into an immutable set.
     */
    public static final ImmutableSet<ResultLevelType> ALL_LEVEL_TYPES_BUT_OVERALL = ImmutableSet
        .copyOf(Sets.difference(ImmutableSet.copyOf(ResultLevelType.values()),
            ImmutableSet.of(ResultLevelType.OVERALL)));

    public static final ImmutableSet<ResultLevelType> ALL_LEVEL_TYPES_BUT_LOWEST = ImmutableSet
        .copyOf(Sets.difference(ImmutableSet.copyOf(ResultLevelType.values()),
            ImmutableSet.of(ResultLevelType.TEST_SECONDARY)));

    public static final ImmutableSet<ResultLevelType> ALL_LEVEL_TYPES = ImmutableSet
        .copyOf(ResultLevelType.values());

    /**
     * Static fields initialise in textual order, so these presets must stay below the level sets
     * they use. The short constructor gives HTML explicit-only selection without unknown scores.
     */
    public static final ExportParameters HTML_DEFAULTS = new ExportParameters(
        ALL_LEVEL_TYPES_BUT_OVERALL);
    public static final ExportParameters XML_DEFAULTS = new ExportParameters(
        ALL_LEVEL_TYPES_BUT_LOWEST, false, false);
    public static final ExportParameters ALL_RESULTS_DEFAULTS = new ExportParameters(ALL_LEVEL_TYPES, false, true);

    public final ImmutableSet<ResultLevelType> levelTypes;
    public final boolean acceptOnlyExplicitlySelected;

    /**
     * The setter changes this flag for every holder of the instance, including the shared presets.
     */
    private boolean unknownScoresIncluded;

    public ExportParameters(ImmutableSet<ResultLevelType> levelTypes, boolean acceptOnlyExplicitlySelected, boolean unknownScoresIncluded) {
        this.levelTypes = levelTypes;
        this.acceptOnlyExplicitlySelected = acceptOnlyExplicitlySelected;
        this.unknownScoresIncluded = unknownScoresIncluded;
    }

    ExportParameters(ImmutableSet<ResultLevelType> levelTypes) {
        this(levelTypes, true, false);
    }

    public ImmutableSet<ResultLevelType> getLevelTypes() {
        return levelTypes;
    }

    public boolean isAcceptOnlyExplicitlySelected() {
        return acceptOnlyExplicitlySelected;
    }

    public boolean isUnknownScoresIncluded() {
        return unknownScoresIncluded;
    }

    public void setUnknownScoresIncluded(boolean unknownScoresIncluded) {
        this.unknownScoresIncluded = unknownScoresIncluded;
    }
}
