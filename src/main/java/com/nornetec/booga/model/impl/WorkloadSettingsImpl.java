/*
 * Holds the settings given explicitly for a workload run, plus a second map that has an entry for
 * every WorkloadSettingId. Both maps are built once in the constructor and never change. The
 * constructor first rejects settings of forbidden types and entries whose key differs from the
 * setting's own id. It then copies the source sorted by id and adds defaults for the ids the
 * source lacks. Typed getters read the completed map, so they see the given value or the default.
 * getSettingsMap, getSettingsList and getForTypes see only the explicit entries.
 */
package com.nornetec.booga.model.impl;

import com.nornetec.booga.model.Workload;
import com.nornetec.booga.model.WorkloadEnum;
import com.nornetec.booga.model.WorkloadSetting;
import com.nornetec.booga.model.WorkloadSettingId;
import com.nornetec.booga.model.WorkloadSettingType;
import com.nornetec.booga.model.WorkloadSettings;
import com.nornetec.booga.model.WorkloadSettingsNative;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;

/**
 * Class represents set of non-default settings this particular workload run has. Instance of this
 * class also provides the settings completed with all defaults from the full set of settings so
 * caller never needs to deal with null references.
 * 
 */
public class WorkloadSettingsImpl implements WorkloadSettings, WorkloadSettingsNative, Cloneable {

    /**
     * Explicit settings only, sorted by id.
     */
    private final ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> settings;
    /**
     * The explicit settings plus a default for each missing id. Every value getter reads from this
     * map.
     */
    private final ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> settingsPlusDefaults;
    private final Workload workload;

    public WorkloadSettingsImpl() {
        settings = ImmutableSortedMap.of();
        // Defaults here come from WorkloadSetting.getDefaults rather than from getAllDefaults.
        settingsPlusDefaults = WorkloadSetting.getDefaults(WorkloadEnum.UNKNOWN);
        workload = WorkloadEnum.UNKNOWN;
    }

    public WorkloadSettingsImpl(final Workload workload,
            Map<WorkloadSettingId, WorkloadSetting> source) {
        this.workload = workload;
        // Validation runs before any field is built, so an invalid source throws and yields no
        // object.
        ensureSettingsAllowed(workload, source);
        ensureSettingsConsistent(source);

        // Copying means later changes to the source map do not reach this object.
        this.settings = ImmutableSortedMap.copyOf(source, Ordering.natural());
        this.settingsPlusDefaults = completeMapWithDefaults(workload, source);
    }

    private void ensureSettingsConsistent(Map<WorkloadSettingId, WorkloadSetting> source) {
        for (Map.Entry<WorkloadSettingId, WorkloadSetting> entry : source.entrySet()) {
            // Ids are compared by identity, which matches enum constants. A key of THREAD_COUNT
            // holding a setting whose id is LOOPING throws.
            if (entry.getKey() != entry.getValue().getId()) {
                throw new IllegalArgumentException(
                        "Settings map contains entry with different id than the map key " + entry);
            }
        }

    }

    @Override
    public ImmutableList<WorkloadSetting> getSettingsListWithDefaults() {
        // Builds a new list on each call, in id order.
        return ImmutableList.copyOf(settingsPlusDefaults.values());
    }

    @Override
    public ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getSettingsMapWithDefaults() {
        return settingsPlusDefaults;
    }

    @Override
    public ImmutableList<WorkloadSetting> getSettingsList() {
        return ImmutableList.copyOf(settings.values());
    }

    @Override
    public ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getSettingsMap() {
        return settings;
    }

    @Override
    public int getIntSetting(WorkloadSettingId workloadSettingId) {
        // Unboxes the stored value, so a value that is not an Integer throws ClassCastException.
        return (Integer) getSettingValueOrDefault(workloadSettingId);
    }

    @Override
    public String getStringSetting(WorkloadSettingId id) {
        // Uses toString, so a value of any type yields a string.
        return getSettingValueOrDefault(id).toString();
    }

    @Override
    public WorkloadSetting getSetting(WorkloadSettingId id) {
        final WorkloadSetting setting = settingsPlusDefaults.get(id);
        return setting;
    }

    @Override
    public boolean getBooleanSetting(WorkloadSettingId workloadSettingId) {
        return (Boolean) getSettingValueOrDefault(workloadSettingId);
    }

    @Override
    protected WorkloadSettingsImpl clone() {
        try {
            // The copy shares the same maps and workload. Because the maps are immutable, neither
            // copy can change the other's settings.
            return (WorkloadSettingsImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; the checked exception is only
            // wrapped.
            throw new RuntimeException(e);
        }
    }

    @Override
    public ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getForTypes(
            final Collection<WorkloadSettingType> requiredTypes) {
        // Searches explicit settings only, so defaults of the requested types are not returned.
        return getByTypes(settings, requiredTypes);
    }

    @Override
    public WorkloadSettingsImpl cloneSettings() {
        return clone();
    }

    @Override
    public String toString() {
        return "WorkloadSettingsImpl [workload=" + workload + ", settings=" + settings + "]";
    }

    /*
     * Ensures settings are allowed in non-default xmls: NEVER_IN_XML settings must never be in
     * settings xml and NEVER_IN_NON_CUSTOM_XML settings must never be in non-custom workload
     * settings xml.
     */
    private static void ensureSettingsAllowed(final Workload workload,
            Map<WorkloadSettingId, WorkloadSetting> source) {
        // The first check applies to every workload. The second applies only to non-custom ones,
        // so a custom workload may carry NEVER_IN_NON_CUSTOM_XML settings.
        ensureNotPresent("settings xml", source, WorkloadSettingType.NEVER_IN_XML);
        if (!workload.isCustom()) {
            ensureNotPresent("custom settings xml", source,
                    WorkloadSettingType.NEVER_IN_NON_CUSTOM_XML);
        }
    }

    private static void ensureNotPresent(String reason,
            Map<WorkloadSettingId, WorkloadSetting> source,
            Collection<WorkloadSettingType> notAllowedTypes) {
        final ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> found = getByTypes(source,
                notAllowedTypes);
        // The message lists every offending setting, not just the first.
        if (found.size() > 0) {
            throw new IllegalArgumentException("These settings are not allowed in " + reason + ":"
                    + found);
        }
    }

    private static ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> completeMapWithDefaults(
            final Workload workload, final Map<WorkloadSettingId, WorkloadSetting> source) {
        final ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting> settingsPlusDefaultsBuilder = new ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting>(
                Ordering.natural());
        // Explicit values go in first. Defaults are then added only for ids missing from the
        // source, because the builder rejects duplicate keys when built. If the source holds
        // LOOPING, the default LOOPING is filtered out and all other defaults are added.
        settingsPlusDefaultsBuilder.putAll(source);

        ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> defaults = getAllDefaults(workload);
        settingsPlusDefaultsBuilder.putAll(Maps.filterKeys(defaults,
                Predicates.in(Sets.difference(defaults.keySet(), source.keySet()))));
        final ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> settingsWithDefaults = settingsPlusDefaultsBuilder
                .build();
        return settingsWithDefaults;
    }

    public static ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getAllDefaults(
            final Workload workload) {
        final ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting> defaults = new ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting>(
                Ordering.natural());
        // One default per id from WorkloadSettingId.values(). makeDefault receives the workload,
        // so defaults are built for this workload.
        for (WorkloadSettingId id : WorkloadSettingId.values()) {
            defaults.put(id, WorkloadSetting.makeDefault(id, workload));
        }
        return defaults.build();
    }

    private static ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getByTypes(
            Map<WorkloadSettingId, WorkloadSetting> settingsToSearch,
            Collection<WorkloadSettingType> types) {
        final ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting> builder = new ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting>(
                Ordering.natural());

        // Matches on the type of each setting's own id, taken from the values rather than the
        // keys.
        for (WorkloadSetting setting : settingsToSearch.values()) {
            if (types.contains(setting.getId().getType())) {
                builder.put(setting.getId(), setting);
            }
        }

        return builder.build();
    }

    @Override
    public int getThreadCount() {
        int count;
        // FORCE_SINGLE_THREAD overrides THREAD_COUNT. With the flag true and THREAD_COUNT 4, the
        // result is 1.
        if (getBooleanSetting(WorkloadSettingId.FORCE_SINGLE_THREAD)) {
            count = 1;
        } else {
            count = getIntSetting(WorkloadSettingId.THREAD_COUNT);
        }
        return count;
    }

    @Override
    public boolean isLooping() {
        return getBooleanSetting(WorkloadSettingId.LOOPING);
    }

    @Override
    public boolean isBloom() {
        return getBooleanSetting(WorkloadSettingId.BLOOM);
    }

    @Override
    public boolean isDepthFog() {
        return getBooleanSetting(WorkloadSettingId.DEPTH_FOG);
    }

    @Override
    public boolean isMotionBlur() {
        return getBooleanSetting(WorkloadSettingId.MOTION_BLUR);
    }

    @Override
    public boolean isTrilinearFiltering() {
        return getBooleanSetting(WorkloadSettingId.TRILINEAR_FILTERING);
    }

    @Override
    public boolean isQualityTextures() {
        return getBooleanSetting(WorkloadSettingId.QUALITY_TEXTURES);
    }

    @Override
    public boolean isQualityPostProcessing() {
        return getBooleanSetting(WorkloadSettingId.QUALITY_POST_PROCESSING);
    }

    @Override
    public boolean isDisableCull() {
        // Inverts the stored flag: the setting says whether culling is enabled, while this method
        // answers whether it is disabled.
        return !getBooleanSetting(WorkloadSettingId.CULLING_ENABLED);
    }

    @Override
    public boolean isDisableDraw() {
        // Inverted the same way, for drawing.
        return !getBooleanSetting(WorkloadSettingId.DRAWING_ENABLED);
    }

    @Override
    public String getConfigXmlPath() {
        return getStringSetting(WorkloadSettingId.CONFIG_XML_PATH);
    }

    @Override
    public String getWatermark() {
        return getStringSetting(WorkloadSettingId.WATERMARK);
    }

    @Override
    public String getLicenseKey() {
        return getStringSetting(WorkloadSettingId.LICENSE_KEY);
    }

    @Override
    public int getRenderingResolutionWidth() {
        return getIntSetting(WorkloadSettingId.RENDERING_RESOLUTION_WIDTH);
    }

    @Override
    public int getRenderingResolutionHeight() {

        return 0;
    }

    @Override
    public int getLoopCount() {
        return getIntSetting(WorkloadSettingId.LOOP_COUNT);
    }

    @Override
    public boolean isLoadingScreenEnabled() {
        return getBooleanSetting(WorkloadSettingId.LOADING_SCREEN_ENABLED);
    }

    @Override
    public int getEglMsaa() {
        return getIntSetting(WorkloadSettingId.EGL_MSAA);
    }

    @Override
    public int getEglColorBpp() {
        return getIntSetting(WorkloadSettingId.EGL_COLOR_BPP);
    }

    @Override
    public int getEglDepthBpp() {
        return getIntSetting(WorkloadSettingId.EGL_DEPTH_BPP);
    }

    @Override
    public int getFirstFrame() {
        return getIntSetting(WorkloadSettingId.FIRST_FRAME);
    }

    @Override
    public int getFrameCount() {
        return getIntSetting(WorkloadSettingId.FRAME_COUNT);
    }

    @Override
    public int getFixedFps() {
        return getIntSetting(WorkloadSettingId.FIXED_FPS);
    }

    @Override
    public int getFpsLogInterval() {
        return getIntSetting(WorkloadSettingId.FPS_LOG_INTERVAL);
    }

    @Override
    public int getTimelineFixedFps() {
        return getIntSetting(WorkloadSettingId.TIMELINE_FIXED_FPS);
    }

    public Object getSettingValueOrDefault(WorkloadSettingId workloadSettingId) {
        // Relies on the id being present in the completed map. A missing entry would throw
        // NullPointerException on getValue.
        WorkloadSetting workloadSetting = settingsPlusDefaults.get(workloadSettingId);
        final Object value = workloadSetting.getValue();
        return value;
    }

    @Override
    public int hashCode() {
        // Combines both maps and the workload, the same fields equals compares, so equal objects
        // hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((settings == null) ? 0 : settings.hashCode());
        result = prime * result + ((settingsPlusDefaults == null) ? 0 : settingsPlusDefaults
                .hashCode());
        result = prime * result + ((workload != null) ? workload.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        WorkloadSettingsImpl other = (WorkloadSettingsImpl) obj;
        if (settings == null) {
            if (other.settings != null) {
                return false;
            }
        } else if (!settings.equals(other.settings)) {
            return false;
        }
        if (settingsPlusDefaults == null) {
            if (other.settingsPlusDefaults != null) {
                return false;
            }
        } else if (!settingsPlusDefaults.equals(other.settingsPlusDefaults)) {
            return false;
        }
        if (workload == null) {
            if (other.workload != null) {
                return false;
            }
        } else if (!workload.equals(other.workload)) {
            return false;
        }
        return true;
    }
}
