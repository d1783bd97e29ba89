/*
 * Holds this process's single SystemCtrl, made when the class loads and shared by all callers.
 */
package com.nornetec.flamenco;

/**
 * Gives the controllers of this process.
 */
public final class Flamenco {

    private static final SystemCtrl systemCtrl = new SystemCtrl();

    /**
     * Private, so the class holds only static members.
     */
    private Flamenco() {
    }

    public static SystemCtrl systemCtrl() {
        return systemCtrl;
    }
}
