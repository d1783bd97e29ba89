/*
 * Top-level Chops states, each flagged terminal or not; UNKNOWN, DISCOVERY_FAILED and
 * DISCOVERY_SUCCESS are terminal.
 */
package com.nornetec.chops.uimodel;

import com.google.common.collect.ImmutableSet;

public enum ChopsTopLevelState {
    UNKNOWN(true),
    IDLE(false),
    START_DISCOVERY(false),
    DISCOVERY_ABOUT_TO_START(false),
    DISCOVERING(false),
    DISCOVERY_INSTALLED_CHECKED(false),
    DISCOVERY_FAILED(true),
    DISCOVERY_SUCCESS(true),
    ;

    /**
     * Every state except UNKNOWN and IDLE counts as a discovery state.
     */
    public static ImmutableSet<ChopsTopLevelState> DISCOVERY_STATES = ImmutableSet.of(START_DISCOVERY, DISCOVERY_ABOUT_TO_START, DISCOVERING,
                                                                                      DISCOVERY_INSTALLED_CHECKED,
                                                                                      DISCOVERY_FAILED, DISCOVERY_SUCCESS);
    private final boolean terminalState;

    ChopsTopLevelState(boolean terminalState) {
        this.terminalState = terminalState;
    }

    public boolean isTerminalState() {
        return terminalState;
    }
}
