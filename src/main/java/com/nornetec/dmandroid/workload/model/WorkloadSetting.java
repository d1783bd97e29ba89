package com.nornetec.dmandroid.workload.model;

import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Ordering;

import java.util.Collection;

/**
 * Represents single workload setting: id and value
 */
public class WorkloadSetting {

    private final WorkloadSettingId id;
    private final Object value;

    /**
     * Private, so instances come only from the factories and the builders below.
     */
    private WorkloadSetting(WorkloadSettingId id) {
        this.id = id;
        this.value = id.getDefaultValue();
    }

    private WorkloadSetting(WorkloadSettingId id, Object value) {
        this.id = id;
        this.value = value;
    }

    /**
     * Make a WorkloadSetting with default value.
     * 
     * @param id WorkloadSettingId of the WorkloadSetting
     * @return WorkloadSetting
     */
    public static WorkloadSetting makeDefault(WorkloadSettingId id) {
        return new WorkloadSetting(id);
    }

    /**
     * Make a WorkloadSetting with given value.
     * 
     * @param id WorkloadSettingId of the WorkloadSetting
     * @param value setting value, must match the value class of the id
     * @return WorkloadSetting
     */
    public static WorkloadSetting make(WorkloadSettingId id, Object value) {
        // Exact class comparison, so a subclass or another boxed type is rejected, for example
        // Long for an Integer setting. A null value throws NullPointerException here.
        if (id.getValueClass() != value.getClass()) {
            throw new RuntimeException("Wrong type for setting " + id + " expected: " + id.getValueClass()
                    + ", got: " + value.getClass());
        }

        return new WorkloadSetting(id, value);
    }

    /**
     * Make a WorkloadSetting from a value shown in the Settings GUI, undoing the
     * negation for settings that are negated in the GUI.
     * 
     * @param id Setting id
     * @param guiValue value from GUI
     * @return WorkloadSetting
     */
    public static WorkloadSetting makeFromGui(WorkloadSettingId id, Object guiValue) {
        // A negated setting must be given a Boolean, otherwise the cast throws ClassCastException.
        // A GUI true is then stored as false.
        return make(id, id.isNegatedInGui() ? !(Boolean) guiValue : guiValue);
    }

    /**
     * Get the value as shown in the Settings GUI, negated for settings that are
     * negated in the GUI.
     * 
     * @return value for Settings GUI
     */
    public Object getValueForGui() {
        // Inverse of makeFromGui, so a stored value round-trips through the GUI unchanged.
        return id.isNegatedInGui() ? !(Boolean) value : value;
    }

    /**
     * Get the setting value.
     *
     * @return setting value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Get WorkloadSettingId of the WorkloadSetting.
     * 
     * @return WorkloadSettingId of the WorkloadSetting
     */
    public WorkloadSettingId getId() {
        return id;
    }

    /**
     * Uses both id and value, so settings maps compare equal only when every value matches.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        WorkloadSetting other = (WorkloadSetting) obj;
        // Ids are enum constants, so identity comparison is enough.
        if (id != other.id) {
            return false;
        }
        // Two null values count as equal when their ids match.
        if (value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!value.equals(other.value)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return id + "=" + value;
    }

    public String getXmlElementName() {
        return id.getXmlElementName();
    }

    public String getValueString() {
        // Throws NullPointerException if the value is null.
        return value.toString();
    }

    public String getXmlValueString() {
        // Only Boolean, Integer and String values can be written; any other type throws.
        if (value instanceof Boolean) {
            // When converting boolean values to XML, use 1/0 representation instead of
            // true/false.
            return Integer.toString(((Boolean) value) ? 1 : 0);
        } else if (value instanceof Integer) {
            return value.toString();
        } else if (value instanceof String) {
            return value.toString();
        } else {
            throw new IllegalArgumentException("Unsupported setting value type:" + value.getClass());
        }
    }

    /**
     * Generate a collection of default WorkloadSettings for the given types.
     * 
     * @return collection of default WorkloadSettings
     */
    public static ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getDefaultsForTypes(
            Collection<WorkloadSettingType> types) {
        // Natural ordering keeps entries in WorkloadSettingId declaration order.
        ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting> builder = new ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting>(
                Ordering.natural());

        // Ids whose type is not in types are skipped, so an empty collection gives an empty map.
        for (WorkloadSettingId id : WorkloadSettingId.values()) {
            if (types.contains(id.getType())) {
                builder.put(id, WorkloadSetting.makeDefault(id));
            }
        }

        return builder.build();
    }
    
    /**
     * Generate a collection of extreme preset WorkloadSettings for the given types.
     *
     * @return collection of extreme preset WorkloadSettings
     */
    public static ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getExtremeForTypes(
            Collection<WorkloadSettingType> types) {
        ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting> builder = new ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting>(
                Ordering.natural());

        ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> extreme = getExtreme();
        for (WorkloadSettingId id : WorkloadSettingId.values()) {
            if (types.contains(id.getType())) {
                builder.put(id, extreme.get(id));
            }
        }

        return builder.build();
    }
    
    
    /**
     * Covers every id regardless of type, each at its default value.
     */
    static ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getDefaults()
    {
        ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting> builder = new ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting>(Ordering.natural());
        
        for (WorkloadSettingId id: WorkloadSettingId.values()) {
            builder.put(id, WorkloadSetting.makeDefault(id));
        }
        
        return builder.build();
    }
    
    /**
     * Only ICE_STORM_EXTREME gets overrides; every other test, including ICE_STORM_CUSTOM, gets
     * plain defaults.
     */
    public static ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getDefaultsForTypes(Collection<WorkloadSettingType> types, BenchmarkTest forTest) {
        ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting> builder = new ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting>(
                Ordering.natural());

        for (WorkloadSettingId id : WorkloadSettingId.values()) {
            if (types.contains(id.getType())) {
                if (forTest == BenchmarkTest.ICE_STORM_EXTREME) {
                    // Extreme preset overrides
                    switch (id) {
                    case QUALITY_TEXTURES:
                        // Built with the private constructor, so the value's class is not checked
                        // against the id the way make checks it.
                        builder.put(id, new WorkloadSetting(id, true));
                        break;
                    case QUALITY_POST_PROCESSING:
                        builder.put(id, new WorkloadSetting(id, true));
                        break;
                    case RENDERING_RESOLUTION_WIDTH:
                        // Boxed as Integer, which getXmlValueString writes as 1920.
                        builder.put(id, new WorkloadSetting(id, 1920));
                        break;
                    default:
                        builder.put(id, WorkloadSetting.makeDefault(id));
                        break;
                    }
                } else {
                    builder.put(id, WorkloadSetting.makeDefault(id));
                }
            }
        }
        
        return builder.build();
    }
    
    /**
     * Covers every id, with the same three overrides that getDefaultsForTypes applies for
     * ICE_STORM_EXTREME.
     */
    static ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getExtreme()
    {
        ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting> builder = new ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting>(Ordering.natural());
        
        for (WorkloadSettingId id: WorkloadSettingId.values()) {
                // Extreme preset overrides
                switch (id) {
                case QUALITY_TEXTURES:
                    builder.put(id, new WorkloadSetting(id, true));
                    break;
                case QUALITY_POST_PROCESSING:
                    builder.put(id, new WorkloadSetting(id, true));
                    break;
                case RENDERING_RESOLUTION_WIDTH:
                    builder.put(id, new WorkloadSetting(id, 1920));
                    break;
                default:
                    builder.put(id, WorkloadSetting.makeDefault(id));
                    break;
                }
        }
    
        return builder.build();
    }
}
