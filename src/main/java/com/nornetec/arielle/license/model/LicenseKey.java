/*
 * Wraps the registered key text unchanged; toString returns the bare text, so printing a key shows
 * it exactly as entered.
 */
package com.nornetec.arielle.license.model;

/**
 * A licence key as it was registered.
 */
public class LicenseKey {

    private final String key;

    public LicenseKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
