package com.nornetec.arielle.productdb;

/**
 * Flags of a DLC definition.
 */
public enum DlcFlag {
    /** Content the product uses itself; the pages do not list it. */
    HIDDEN
}
