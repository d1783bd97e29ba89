/*
 * Keeps the current licence as a single volatile reference that readers fetch whole, so a thread
 * never sees a half-updated licence. Registering a key only records its text: the stored info
 * always has tracking, network use and auto submit on, dev services and custom runs off, and no
 * options.
 */
package com.nornetec.arielle.license;

import com.nornetec.arielle.license.model.LicenseInfo;
import com.nornetec.arielle.license.model.LicenseKey;
import com.nornetec.arielle.license.model.LicenseOption;
import com.google.common.collect.ImmutableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the licence of this process. Without a verified key the application runs unlicensed, as
 * the free edition: content downloads, analytics and result submission as usual, but no custom
 * runs and no licence options.
 *
 * A key is verified against the product's signing secret, which is not part of this code base,
 * and there is no licence server to ask; so no registered key is verified, and each leaves the
 * application unlicensed.
 */
public class LicenseManager {

    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

    /**
     * Starts with an empty key, so getLicenseInfo never returns null, even before any key is
     * registered.
     */
    private volatile LicenseInfo licenseInfo = unlicensed("");

    public void registerLicenseKey(String key) {
        log.info("licence key registered, it cannot be verified: the application stays unlicensed");
        licenseInfo = unlicensed(key);
    }

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    private static LicenseInfo unlicensed(String key) {
        return new LicenseInfo(new LicenseKey(key), true, true, true, false, false, ImmutableSet.<LicenseOption>of());
    }
}
