/*
 * Helpers over state sequences: collapsing them to the run of distinct top-level states, and
 * finding the first state with a given top-level state.
 */
package com.nornetec.chops.uimodel;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helpers for working with Chops states.
 */
public final class ChopsStateUtil {
    public static ImmutableList<ChopsTopLevelState> getTopLevelStates(Collection<ChopsState> states) {
        ImmutableList.Builder<ChopsTopLevelState> b = new ImmutableList.Builder<>();
        // Only consecutive repeats collapse; IDLE, IDLE, DISCOVERING, IDLE gives IDLE,
        // DISCOVERING, IDLE.
        ChopsTopLevelState prev = null;
        for (ChopsState state : states) {
            ChopsTopLevelState fsmState = state.getTopLevelState();
            if (fsmState != prev) {
                b.add(fsmState);
            }
            prev = fsmState;
        }
        return b.build();
    }

    public static ChopsState getFirstInState(ArrayList<ChopsState> states, ChopsTopLevelState findState) {
        for (ChopsState state : states) {
            ChopsTopLevelState fsmState = state.getTopLevelState();
            // Compares the top-level state alone; progress is ignored.
            if (fsmState == findState) {
                return state;
            }
        }

        // A missing state throws rather than returning null.
        throw new IllegalArgumentException("List of states " + states + " did not contain " + findState);
    }
}
