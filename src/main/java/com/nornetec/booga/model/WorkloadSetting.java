/*
 * Pairs a WorkloadSettingId with a value whose class must equal the id's declared value class,
 * checked in make, which every factory goes through. Defaults come from the id for a given
 * workload and can be gathered into sorted maps for all ids or for chosen setting types. Boolean
 * settings flagged as negated in the GUI are inverted on the way into and out of the GUI, and
 * values render to XML text according to their class.
 */
package com.nornetec.booga.model;

import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Ordering;

import java.util.Collection;

public class WorkloadSetting
{
    private final WorkloadSettingId id;
    private final Object value;

    public static WorkloadSetting make(WorkloadSettingId id, Object value)
    {
        // Exact class equality, so a subclass of the expected class is rejected, and a null value
        // throws NullPointerException at getClass.
        if (id.getValueClass() != value.getClass())
        {
            throw new RuntimeException("Wrong type for setting " + id + " expected: " + id.getValueClass() + ", got: "
                    + value.getClass());
        }

        return new WorkloadSetting(id, value);
    }

    public static WorkloadSetting makeDefault(WorkloadSettingId id, Workload workload)
    {
        return make(id, id.getDefaultValue(workload));
    }

    /**
     * For negated ids the GUI shows the opposite: a checked box (true) is stored as false, and
     * getValueForGui inverts it back; a non-Boolean value here throws ClassCastException.
     */
    public static WorkloadSetting makeFromGui(WorkloadSettingId id, Object guiValue)
    {
        return make(id, !id.isNegatedInGui() ? guiValue : !((Boolean) guiValue).booleanValue());
    }

    private WorkloadSetting(WorkloadSettingId id, Object value)
    {
        this.id = id;
        this.value = value;
    }

    public Object getValueForGui()
    {
        return id.isNegatedInGui() ? !((Boolean) value).booleanValue() : value;
    }

    public Object getValue()
    {
        return value;
    }

    public WorkloadSettingId getId()
    {
        return id;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WorkloadSetting other = (WorkloadSetting) obj;
        // Ids are compared by identity, while values use equals.
        if (id != other.id)
            return false;
        if (value == null)
        {
            if (other.value != null)
                return false;
        }
        else if (!value.equals(other.value))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return id + ":" + value;
    }

    public String getXmlElementName()
    {
        return id.getXmlElementName();
    }

    public String getValueString()
    {
        return value.toString();
    }

    /**
     * Booleans become "1" or "0", Integers and Strings their toString, float lists their list
     * string; any other class throws IllegalArgumentException.
     */
    public String getXmlValueString()
    {
        String result;
        if (value instanceof Boolean)
        {
            result = Integer.toString(((Boolean) value).booleanValue() ? 1 : 0);
        }
        else if (value instanceof Integer)
        {
            result = value.toString();
        }
        else if (value instanceof String)
        {
            result = value.toString();
        }
        else if (value instanceof SortedFloatListSettingValue)
        {
            SortedFloatListSettingValue listValue = (SortedFloatListSettingValue) value;
            result = listValue.getListString();
        }
        else
        {
            throw new IllegalArgumentException("Unsupported setting value type:" + value.getClass());
        }
        return result;
    }

    /**
     * Keeps only ids whose type is in settingTypes, so an empty collection gives an empty map;
     * each default passes the make type check, so a mismatched default throws.
     */
    public static ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getDefaultsForTypes(
            Collection<WorkloadSettingType> settingTypes, Workload workload)
    {
        // Entries are sorted by the ids' natural ordering whatever order they are added in.
        ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting> builder = new ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting>(
                Ordering.natural());

        for (WorkloadSettingId settingId : WorkloadSettingId.values())
        {
            if (settingTypes.contains(settingId.getType()))
            {
                builder.put(settingId, WorkloadSetting.makeDefault(settingId, workload));
            }
        }

        return builder.build();
    }

    /**
     * Builds a default for every id, with no type filter.
     */
    public static ImmutableSortedMap<WorkloadSettingId, WorkloadSetting> getDefaults(Workload workload)
    {
        ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting> builder = new ImmutableSortedMap.Builder<WorkloadSettingId, WorkloadSetting>(
                Ordering.natural());

        for (WorkloadSettingId settingId : WorkloadSettingId.values())
        {
            builder.put(settingId, WorkloadSetting.makeDefault(settingId, workload));
        }

        return builder.build();
    }
}
