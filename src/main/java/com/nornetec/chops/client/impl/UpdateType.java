/*
 * Update kinds with two preset groups; CHANGE is UPDATE_AND_ROLLBACK plus NEW.
 */
package com.nornetec.chops.client.impl;

import com.google.common.collect.ImmutableSet;

public enum UpdateType {
    UNKNOWN, ROLLBACK, UPDATE, NO_UPDATE, UNINSTALL, NEW;

    public static ImmutableSet<UpdateType> UPDATE_AND_ROLLBACK = ImmutableSet.of(UPDATE, ROLLBACK);
    public static ImmutableSet<UpdateType> CHANGE = ImmutableSet.of(UPDATE, ROLLBACK, NEW);
}
