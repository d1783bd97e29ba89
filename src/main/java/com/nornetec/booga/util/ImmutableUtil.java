/*
 * Static helpers that build a new ImmutableSet from a set plus one element, or from two sets,
 * treating a null argument as nothing to add.
 */
package com.nornetec.booga.util;

import com.google.common.collect.ImmutableSet;

public class ImmutableUtil
{
    /**
     * The builder drops duplicates and keeps first-insertion order, so merging {a, b} with a gives
     * {a, b} again, in the same order.
     */
    public static <T> ImmutableSet<T> merge(ImmutableSet<T> set, T value)
    {
        ImmutableSet.Builder<T> builder = new ImmutableSet.Builder<>();
        if (set != null)
        {
            builder.addAll(set);
        }
        if (value != null)
        {
            builder.add(value);
        }
        return builder.build();
    }

    /**
     * Elements of set1 come first; elements of set2 that are already present are skipped, so {a,
     * b} merged with {b, c} iterates as a, b, c.
     */
    public static <T> ImmutableSet<T> merge(ImmutableSet<T> set1, ImmutableSet<T> set2)
    {
        ImmutableSet.Builder<T> builder = new ImmutableSet.Builder<>();
        if (set1 != null)
        {
            builder.addAll(set1);
        }
        if (set2 != null)
        {
            builder.addAll(set2);
        }
        return builder.build();
    }

}
