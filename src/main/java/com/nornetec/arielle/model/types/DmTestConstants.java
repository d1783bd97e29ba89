/*
 * Names the fixed pairings of benchmark test family and preset as shared constants. Each constant
 * is obtained from TestAndPresetType.get when the class initializes, in the order written. Six
 * families appear, with twenty constants in all, and every family has a CUSTOM entry.
 */
package com.nornetec.arielle.model.types;

import static com.nornetec.arielle.model.types.BenchmarkTestFamily.ARKAN;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.CLOUD_GATE;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.FARANDOLE;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.FIRE_STRIKE;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.ICE_STORM;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.SKY_DIVER;
import static com.nornetec.arielle.model.types.Preset.CUSTOM;
import static com.nornetec.arielle.model.types.Preset.ENTRY;
import static com.nornetec.arielle.model.types.Preset.ENTRY_UNLIMITED;
import static com.nornetec.arielle.model.types.Preset.EXTREME;
import static com.nornetec.arielle.model.types.Preset.PERFORMANCE;
import static com.nornetec.arielle.model.types.Preset.ULTRA;
import static com.nornetec.arielle.model.types.Preset.UNLIMITED;

public final class DmTestConstants {
    /**
     * Private so that this holder of constants is never instantiated.
     */
    private DmTestConstants() {
    }

    /**
     * Ice Storm has four pairings; it and Fire Strike are the two families offering EXTREME.
     */
    public static final TestAndPresetType ICE_STORM_PERFORMANCE = TestAndPresetType.get(ICE_STORM, PERFORMANCE);
    public static final TestAndPresetType ICE_STORM_EXTREME = TestAndPresetType.get(ICE_STORM, EXTREME);
    public static final TestAndPresetType ICE_STORM_UNLIMITED = TestAndPresetType.get(ICE_STORM, UNLIMITED);
    public static final TestAndPresetType ICE_STORM_CUSTOM = TestAndPresetType.get(ICE_STORM, CUSTOM);

    /**
     * Cloud Gate offers only PERFORMANCE and CUSTOM.
     */
    public static final TestAndPresetType CLOUD_GATE_PERFORMANCE = TestAndPresetType.get(CLOUD_GATE, PERFORMANCE);
    public static final TestAndPresetType CLOUD_GATE_CUSTOM = TestAndPresetType.get(CLOUD_GATE, CUSTOM);

    /**
     * ULTRA is paired with Fire Strike alone.
     */
    public static final TestAndPresetType FIRE_STRIKE_PERFORMANCE = TestAndPresetType.get(FIRE_STRIKE, PERFORMANCE);
    public static final TestAndPresetType FIRE_STRIKE_EXTREME = TestAndPresetType.get(FIRE_STRIKE, EXTREME);
    public static final TestAndPresetType FIRE_STRIKE_CUSTOM = TestAndPresetType.get(FIRE_STRIKE, CUSTOM);
    public static final TestAndPresetType FIRE_STRIKE_ULTRA = TestAndPresetType.get(FIRE_STRIKE, ULTRA);

    /**
     * Sky Diver shares UNLIMITED with Ice Storm and Arkan but has no EXTREME.
     */
    public static final TestAndPresetType SKY_DIVER_PERFORMANCE = TestAndPresetType.get(SKY_DIVER, PERFORMANCE);
    public static final TestAndPresetType SKY_DIVER_UNLIMITED = TestAndPresetType.get(SKY_DIVER, UNLIMITED);
    public static final TestAndPresetType SKY_DIVER_CUSTOM = TestAndPresetType.get(SKY_DIVER, CUSTOM);

    /**
     * Farandole lists CUSTOM before PERFORMANCE, unlike the other families, which changes only the
     * order in which get is called.
     */
    public static final TestAndPresetType FARANDOLE_CUSTOM = TestAndPresetType.get(FARANDOLE, CUSTOM);
    public static final TestAndPresetType FARANDOLE_PERFORMANCE = TestAndPresetType.get(FARANDOLE, PERFORMANCE);

    /**
     * Arkan has five pairings and is the only family using ENTRY and ENTRY_UNLIMITED.
     */
    public static final TestAndPresetType ARKAN_ENTRY = TestAndPresetType.get(ARKAN, ENTRY);
    public static final TestAndPresetType ARKAN_PERFORMANCE = TestAndPresetType.get(ARKAN, PERFORMANCE);
    public static final TestAndPresetType ARKAN_ENTRY_UNLIMITED = TestAndPresetType.get(ARKAN, ENTRY_UNLIMITED);
    public static final TestAndPresetType ARKAN_UNLIMITED = TestAndPresetType.get(ARKAN, UNLIMITED);
    public static final TestAndPresetType ARKAN_CUSTOM = TestAndPresetType.get(ARKAN, CUSTOM);
}
