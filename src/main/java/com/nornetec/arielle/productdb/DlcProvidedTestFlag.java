/*
 * Flags that Jackson reads from a provided test's flags list.
 */
package com.nornetec.arielle.productdb;

/**
 * Flags of a test that a DLC provides.
 */
public enum DlcProvidedTestFlag {
    HIDDEN,
    /** A test that advertises another application. */
    PROMO
}
