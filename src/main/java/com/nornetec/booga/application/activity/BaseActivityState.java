/*
 * A mutable holder for flags of the main screen: whether a benchmark started, which pager web
 * views are ready, dialog visibility and the selected page. Two flags are AtomicBooleans returned
 * by reference, so callers change them in place and every holder of that reference sees the
 * change. The other fields are plain values changed through setters.
 */
package com.nornetec.booga.application.activity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Screen state of the main activity that outlives the activity instance.
 */
public class BaseActivityState {

    private boolean benchmarkStarted;
    /**
     * Kept by reference, not copied, so changes to the array by whoever passed it show here, and
     * the other way round.
     */
    private boolean[] webviewsReady;
    private boolean deviceDetailsDialogVisible;
    /**
     * Final and returned as is, so it can change only through the returned AtomicBoolean.
     */
    private final AtomicBoolean deviceListReloadRequired;
    private final AtomicBoolean viewsUpToDate;
    private boolean scoreDetailsDialogVisible;
    /**
     * Starts at 0, the first tab, because the constructor does not set it.
     */
    private int selectedPage;

    /**
     * The seven initial values in the order the main activity passes them. The last has no state
     * of its own: nothing reads one.
     */
    public BaseActivityState(boolean benchmarkStarted, boolean viewsUpToDate, boolean[] webviewsReady,
            boolean deviceDetailsDialogVisible, boolean deviceListReloadRequired, boolean scoreDetailsDialogVisible,
            boolean unused) {
        this.benchmarkStarted = benchmarkStarted;
        // These two booleans are wrapped once; later changes go through the AtomicBoolean objects,
        // since there is no setter.
        this.viewsUpToDate = new AtomicBoolean(viewsUpToDate);
        this.webviewsReady = webviewsReady;
        this.deviceDetailsDialogVisible = deviceDetailsDialogVisible;
        this.deviceListReloadRequired = new AtomicBoolean(deviceListReloadRequired);
        this.scoreDetailsDialogVisible = scoreDetailsDialogVisible;
    }

    public boolean isBenchmarkStarted() {
        return benchmarkStarted;
    }

    public void setBenchmarkStarted(boolean benchmarkStarted) {
        this.benchmarkStarted = benchmarkStarted;
    }

    /**
     * One slot per pager tab, indexed by tab position.
     */
    public boolean[] getWebviewsReady() {
        // Returns the held array itself, so setting a slot in it changes this state directly.
        return webviewsReady;
    }

    public void setWebviewsReady(boolean[] webviewsReady) {
        this.webviewsReady = webviewsReady;
    }

    public AtomicBoolean getDeviceListReloadRequired() {
        return deviceListReloadRequired;
    }

    public AtomicBoolean getViewsUpToDate() {
        return viewsUpToDate;
    }

    public void setDeviceDetailsDialogVisible(boolean deviceDetailsDialogVisible) {
        this.deviceDetailsDialogVisible = deviceDetailsDialogVisible;
    }

    public void setScoreDetailsDialogVisible(boolean scoreDetailsDialogVisible) {
        this.scoreDetailsDialogVisible = scoreDetailsDialogVisible;
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;
    }
}
