/*
 * Declares the contract between a UI and a background service that drives an overall client state
 * machine plus one benchmark state machine per string key. State travels as immutable snapshots
 * pairing both levels. Callers request a transition by passing a whole target snapshot, poll
 * per-key progress, and register listeners that receive the old and new snapshots.
 */
package com.nornetec.chops.client;

import com.google.common.collect.ImmutableMap;

public interface ChopsUiService {

    enum ClientFsmState {
        APPLICATION_STARTED,
        SERVICE_INITIALIZED,
        ANALYZE_INSTALL_OPTIONS_OFFLINE,
        ANALYZE_INSTALL_OPTIONS_ONLINE,
        ANALYZE_INSTALL_OPTIONS_INDETERMINATE_PROGRESS,
        INSTALL_OPTIONS_AVAILABLE;
    }

    enum ClientBenchmarkTestFsmState {
        INITIAL_STATE,

        // Upgrade
        START_UPGRADE,
        KILLED_RESUME_UPGRADE,
        UPGRADE_INDETERMINATE_PROGRESS,
        UPGRADE_DOWNLOAD_PROGRESS,
        UPGRADE_FILES_PROGRESS,

        // Install
        START_INSTALL,
        KILLED_RESUME_INSTALL,
        INSTALL_INDETERMINATE_PROGRESS,
        INSTALL_DOWNLOAD_PROGRESS,
        INSTALL_FILES_PROGRESS,

        // Uninstall
        START_UNINSTALL,
        UNINSTALL_INDETERMINATE_PROGRESS,

        // Stable
        OPERATION_COMPLETE,
        ERROR_BENCHMARK_INTACT,
        ERROR_BENCHMARK_BROKEN,

        // Error return state
        START_RETRY_INSTALL,
        START_RETRY_UPGRADE,
    }

    /**
     * Both fields are final and the map is an ImmutableMap, so a snapshot handed to listeners
     * cannot be changed by them.
     */
    class ChopsServiceState {
        public final ClientFsmState clientFsmState;
        public final ImmutableMap<String, ClientBenchmarkTestFsmState> clientDlcFsmState;

        public ChopsServiceState(ClientFsmState clientFsmState,
                                 ImmutableMap<String, ClientBenchmarkTestFsmState> clientDlcFsmState) {
            this.clientFsmState = clientFsmState;
            this.clientDlcFsmState = clientDlcFsmState;
        }
    }

    class ProgressInfo {
        public final int percentage;
        /**
         * The constructor does not check the range, so callers must keep the percentage meaningful
         * themselves.
         */
        public ProgressInfo(int percentage) {
            this.percentage = percentage;
        }
    }

    interface ChopsClientServiceListener {
        void onStateTransition(ChopsServiceState oldState, ChopsServiceState newState);
    }

    void requestStateTransition(ChopsServiceState newState);

    ImmutableMap<String, ProgressInfo> getProgress();

    /**
     * Registering hands back a state snapshot along with adding the listener.
     */
    ChopsServiceState addListener(ChopsClientServiceListener listener);

    void removeListener(ChopsClientServiceListener listener);

}
