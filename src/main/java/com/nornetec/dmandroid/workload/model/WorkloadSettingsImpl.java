/*
 * Holds one immutable map from WorkloadSettingId to WorkloadSetting and reads typed values out of
 * it for both the WorkloadSettings view and the WorkloadSettingsNative view. The constructor
 * merges the settings a caller supplies with the defaults. The getters cast the stored value
 * objects to Integer, Boolean or String, so a value of the wrong type only fails when it is read.
 * Image dump times sit outside the map, are set after construction and play no part in equals or
 * hashCode.
 */
package com.nornetec.dmandroid.workload.model;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import static com.nornetec.dmandroid.workload.model.WorkloadSettingId.*;

public class WorkloadSettingsImpl implements WorkloadSettings, WorkloadSettingsNative, Cloneable {

    // Not part of the settings map; set separately after construction
    private List<Float> imageDumpTimes = null;
    /**
     * Ordering.natural on an enum follows ordinal, i.e. the declaration order of
     * WorkloadSettingId, so the list, the map iteration and toString all follow that order.
     */
    private final ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> settings;


    public WorkloadSettingsImpl() {
        this.settings = WorkloadSetting.getDefaults();
    }


    public WorkloadSettingsImpl(Map<WorkloadSettingId, WorkloadSetting> settings) {
        // Common sense sorting order is workload setting ID ordinal.
        Ordering<WorkloadSettingId> ordering = Ordering.natural();

        // Populate new immutable map with internal settings preferably from parameter
        ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting> builder =
                new ImmutableSortedMap.Builder<>(ordering);
        builder.putAll(settings);

        // Fill the rest with defaults
        ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> defaults = WorkloadSetting.getDefaults();
        // The defaults filter admits only keys the caller left out, because
        // ImmutableSortedMap.Builder rejects duplicate keys on build with
        // IllegalArgumentException. Example: if the caller passes only BLOOM, BLOOM keeps the
        // caller's value and every other key comes from getDefaults.
        Predicate<WorkloadSettingId> keysNotResolvedByCaller =
                Predicates.in(Sets.difference(defaults.keySet(), settings.keySet()));
        builder.putAll(
                Maps.filterKeys(
                        defaults,
                        keysNotResolvedByCaller));
        this.settings = builder.build();
    }


    /**
     * NOTE: Execution time varies per amount of settings (in set) as linear.
     *
     * @param settingTypes Subset
     */
    @Override
    public ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getForTypes(Collection<WorkloadSettingType> settingTypes) {
        // Walks the whole map once and keeps entries whose id's type is in settingTypes; the
        // result is again ordered by ordinal, and an empty collection gives an empty map.
        ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting> ret = new ImmutableSortedMap.Builder<>(Ordering
                .natural());
        for (WorkloadSetting setting : settings.values()) {
            if (settingTypes.contains(setting.getId().getType())) {
                ret.put(setting.getId(), setting);
            }
        }
        return ret.build();
    }


    @Override
    public int getThreadCount() {
        // FORCE_SINGLE_THREAD wins over THREAD_COUNT: with THREAD_COUNT 8 and FORCE_SINGLE_THREAD
        // true the result is 1; otherwise THREAD_COUNT is returned as stored.
        return getBooleanSetting(settings.get(FORCE_SINGLE_THREAD)) ? 1 : getIntSetting(settings.get(THREAD_COUNT));
    }


    @Override
    public boolean isLooping() {
        return getBooleanSetting(settings.get(LOOPING));
    }


    @Override
    public boolean isBloom() {
        return getBooleanSetting(settings.get(BLOOM));
    }


    @Override
    public boolean isDepthFog() {
        return getBooleanSetting(settings.get(DEPTH_FOG));
    }


    @Override
    public boolean isMotionBlur() {
        return getBooleanSetting(settings.get(MOTION_BLUR));
    }


    @Override
    public boolean isTrilinearFiltering() {
        return getBooleanSetting(settings.get(TRILINEAR_FILTERING));
    }


    @Override
    public boolean isQualityTextures() {
        return getBooleanSetting(settings.get(QUALITY_TEXTURES));
    }


    @Override
    public boolean isQualityPostProcessing() {
        return getBooleanSetting(settings.get(QUALITY_POST_PROCESSING));
    }


    @Override
    public boolean isDisableCull() {
        // The model stores the enabled meaning, while the native view asks for the disabled one,
        // so CULLING_ENABLED true gives false here; isDisableDraw inverts DRAWING_ENABLED the same
        // way.
        return !getBooleanSetting(settings.get(CULLING_ENABLED));
    }


    @Override
    public boolean isDisableDraw() {
        return !getBooleanSetting(settings.get(DRAWING_ENABLED));
    }


    @Override
    public String getConfigXmlPath() {
        return getStringSetting(CONFIG_XML_PATH);
    }


    @Override
    public String getWatermark() {
        return getStringSetting(WATERMARK);
    }


    @Override
    public String getLicenseKey() {
        return getStringSetting(LICENSE_KEY);
    }


    @Override
    public int getRenderingResolutionWidth() {
        return getIntSetting(settings.get(RENDERING_RESOLUTION_WIDTH));
    }


    @Override
    public int getRenderingResolutionHeight() {
        // Height is not stored as a setting.
        return 0;
    }


    @Override
    public int getLoopCount() {
        return getIntSetting(settings.get(LOOP_COUNT));
    }


    @Override
    public boolean isLoadingScreenEnabled() {
        return getBooleanSetting(settings.get(LOADING_SCREEN_ENABLED));
    }


    @Override
    public int getEglMsaa() {
        return getIntSetting(settings.get(EGL_MSAA));
    }


    @Override
    public int getEglColorBpp() {
        return getIntSetting(settings.get(EGL_COLOR_BPP));
    }


    @Override
    public int getEglDepthBpp() {
        return getIntSetting(settings.get(EGL_DEPTH_BPP));
    }


    public int getFirstFrame() {
        return getIntSetting(settings.get(FIRST_FRAME));
    }


    public int getFrameCount() {
        return getIntSetting(settings.get(FRAME_COUNT));
    }


    public int getFixedFps() {
        return getIntSetting(settings.get(FIXED_FPS));
    }


    public int getFpsLogInterval() {
        return getIntSetting(settings.get(FPS_LOG_INTERVAL));
    }


    public boolean isDevelopmentDataPaths() {
        return getBooleanSetting(settings.get(WorkloadSettingId.USE_DEVELOPMENT_DATA_PATHS));
    }


    /**
     * Null until setImageDumpTimes is called; the stored reference itself is returned.
     */
    public List<Float> getImageDumpTimes() {
        return imageDumpTimes;
    }


    @Override
    public ImmutableList<WorkloadSetting> getSettingsList() {
        return ImmutableList.copyOf(settings.values());
    }


    @Override
    public ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getSettingsMap() {
        // Returns the internal map itself; it is immutable, so no copy is made.
        return settings;
    }


    @Override
    public int getIntSetting(WorkloadSetting setting) {
        // The unboxing cast throws ClassCastException when the value isn't an Integer and
        // NullPointerException when it is null; getBooleanSetting behaves the same for Boolean.
        return (Integer) setting.getValue();
    }


    @Override
    public String getStringSetting(WorkloadSettingId workloadSettingId) {
        return settings.get(workloadSettingId)
                       .getValueString();
    }


    @Override
    public WorkloadSetting getSetting(WorkloadSettingId workloadSettingId) {
        return settings.get(workloadSettingId);
    }


    @Override
    public boolean getBooleanSetting(WorkloadSetting setting) {
        return (Boolean) setting.getValue();
    }


    @Override
    protected WorkloadSettingsImpl clone() {
        try {
            // Object.clone copies fields shallowly, so the copy shares the settings map and the
            // imageDumpTimes list; calling setImageDumpTimes on the copy replaces only the copy's
            // reference. The class implements Cloneable, so the catch cannot be reached.
            return (WorkloadSettingsImpl) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }


    public WorkloadSettingsImpl cloneSettings() {
        return clone();
    }

    @Override
    public String toString() {
        return settings.values()
                       .toString();
    }


    @Override
    public int hashCode() {
        // Only the settings map counts, matching equals; two objects that differ only in image
        // dump times hash and compare equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + (settings == null ? 0 : settings.hashCode());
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
        // An exact class comparison, so an instance of a subclass never equals a
        // WorkloadSettingsImpl.
        if (getClass() != obj.getClass()) {
            return false;
        }
        WorkloadSettingsImpl other = (WorkloadSettingsImpl) obj;
        if (settings == null) {
            if (other.settings != null) {
                return false;
            }
        }
        else if (!settings.equals(other.settings)) {
            return false;
        }
        return true;
    }


    /**
     * The only setter on this class; WorkloadSettingsBuilder.build calls it right after
     * construction.
     */
    public void setImageDumpTimes(List<Float> imageDumpTimes) {
        this.imageDumpTimes = imageDumpTimes;
    }


}
