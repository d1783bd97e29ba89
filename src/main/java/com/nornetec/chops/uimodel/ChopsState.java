/*
 * Immutable pair of top-level state and progress. Each transition returns a new instance that
 * keeps the other half, and equality and hashing use both halves.
 */
package com.nornetec.chops.uimodel;

import com.nornetec.chops.client.DiscoveryCallback;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Representation of Chops state as a progress indicator and the top level state.
 */
public class ChopsState {
    @Nonnull
    private final ChopsTopLevelState topLevelState;
    /**
     * The constructor does not range-check progress; only applyProgress enforces 0 to 100.
     */
    private final int progress;

    public ChopsState() {
        this(ChopsTopLevelState.IDLE, 0);
    }

    public ChopsState(ChopsTopLevelState topLevelState, int progress) {
        Preconditions.checkNotNull(topLevelState);
        this.topLevelState = topLevelState;
        this.progress = progress;
    }

    public ChopsTopLevelState getTopLevelState() {
        return topLevelState;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares classes exactly, so a subclass instance is never equal to a ChopsState.
        if (o == null || getClass() != o.getClass()) return false;

        ChopsState that = (ChopsState) o;

        if (progress != that.progress) return false;
        return topLevelState == that.topLevelState;
    }

    @Override
    public int hashCode() {
        int result = topLevelState.hashCode();
        // Combines both fields with the usual multiplier of 31, consistent with equals.
        result = 31 * result + progress;
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("topLevelState", topLevelState)
                .add("progress", progress)
                .toString();
    }

    public ChopsState applyTransition(ChopsTopLevelState topLevelState) {
        return new ChopsState(topLevelState, getProgress());
    }

    public ChopsState applyTransition(DiscoveryCallback.DiscoveryState discoveryState) {
        // Maps the discovery state to a top-level state; if the lookup gives null, the
        // constructor's checkNotNull throws NullPointerException.
        return applyTransition(ChopsTopLevelStateMaps.discoveryStateToTopLevelState.get(discoveryState));
    }

    public ChopsState applyProgress(int progress) {
        // For example, 101 or -1 throws IllegalArgumentException, while 0 and 100 pass.
        Preconditions.checkArgument(progress >= 0 && progress <= 100);
        return new ChopsState(getTopLevelState(), progress);
    }
}
