/*
 * Immutable snapshot of what a licence permits: six flags read through getters and a set of extra
 * options checked by membership. When the licence changes, a new instance replaces the old one
 * rather than being modified.
 */
package com.nornetec.arielle.license.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

/**
 * What the current licence allows.
 */
public class LicenseInfo {

    private final LicenseKey licenseKey;
    private final boolean enableOnlineTracking;
    private final boolean networkUseAllowed;
    private final boolean defaultAutoSubmitAllowed;
    private final boolean devServices;
    private final boolean customRunAllowed;
    private final ImmutableSet<LicenseOption> options;

    /**
     * The six booleans are positional and share one type, so the compiler does not catch two
     * swapped arguments; keep the call sites in this order.
     */
    public LicenseInfo(LicenseKey licenseKey, boolean enableOnlineTracking, boolean networkUseAllowed,
            boolean defaultAutoSubmitAllowed, boolean devServices, boolean customRunAllowed,
            ImmutableSet<LicenseOption> options) {
        this.licenseKey = licenseKey;
        this.enableOnlineTracking = enableOnlineTracking;
        this.networkUseAllowed = networkUseAllowed;
        this.defaultAutoSubmitAllowed = defaultAutoSubmitAllowed;
        this.devServices = devServices;
        this.customRunAllowed = customRunAllowed;
        this.options = options;
    }

    /**
     * The key as it was registered, kept even when it grants nothing.
     */
    public LicenseKey getLicenseKey() {
        return licenseKey;
    }

    /**
     * Usage analytics may be sent.
     */
    public boolean isEnableOnlineTracking() {
        return enableOnlineTracking;
    }

    /**
     * Test content may be discovered and downloaded over the network.
     */
    public boolean isNetworkUseAllowed() {
        return networkUseAllowed;
    }

    /**
     * Results are submitted automatically after a run.
     */
    public boolean isDefaultAutoSubmitAllowed() {
        return defaultAutoSubmitAllowed;
    }

    /**
     * Results go to the development receivers instead of the production ones.
     */
    public boolean useDevServices() {
        return devServices;
    }

    /**
     * Runs with custom settings are allowed.
     */
    public boolean isCustomRunAllowed() {
        return customRunAllowed;
    }

    /**
     * An option is allowed only if it is in the set, so an empty set, as in the unlicensed info,
     * allows none; options must not be null.
     */
    public boolean isOptionAllowed(LicenseOption option) {
        return options.contains(option);
    }

    @Override
    public String toString() {
        // Names every field, including the key, in one line for logging.
        return MoreObjects.toStringHelper(this).add("licenseKey", licenseKey)
                .add("enableOnlineTracking", enableOnlineTracking).add("networkUseAllowed", networkUseAllowed)
                .add("defaultAutoSubmitAllowed", defaultAutoSubmitAllowed).add("devServices", devServices)
                .add("customRunAllowed", customRunAllowed).add("options", options).toString();
    }
}
