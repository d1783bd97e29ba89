/*
 * One manager is created when the class loads, so every caller shares the same licence state.
 */
package com.nornetec.arielle.license;

/**
 * Gives the licence manager of this process.
 */
public final class LicenseManagerFactory {

    private static final LicenseManager licenseManager = new LicenseManager();

    private LicenseManagerFactory() {
    }

    public static LicenseManager getLicenseManager() {
        return licenseManager;
    }
}
