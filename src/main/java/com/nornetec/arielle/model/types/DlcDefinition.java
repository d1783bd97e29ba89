/*
 * Read-only record of a named item and the configurations it provides, each pairing a
 * BenchmarkTestFamily with a Preset and a recommended flag. Only getters exist and nothing here
 * assigns the fields, so they stay null or false unless set from outside.
 */
package com.nornetec.arielle.model.types;

import com.google.common.collect.ImmutableList;

public class DlcDefinition {

    private String dlcName;
    private ImmutableList<BenchmarkConfiguration> providedConfigurations;

    public String getDlcName() {
        return dlcName;
    }

    public ImmutableList<BenchmarkConfiguration> getProvidedConfigurations() {
        return providedConfigurations;
    }

    public static class BenchmarkConfiguration {
        private BenchmarkTestFamily benchmarkTestFamily;
        private Preset preset;
        private boolean recommended;

        public BenchmarkTestFamily getBenchmarkTestFamily() {
            return benchmarkTestFamily;
        }

        public Preset getPreset() {
            return preset;
        }

        public boolean isRecommended() {
            return recommended;
        }
    }
}
