package com.nornetec.arielle.license.model;

/**
 * Rights a licence may grant beyond its flags.
 */
public enum LicenseOption {
    /**
     * An automated run may install sideloaded test content before it starts.
     */
    AUTOMATION_INSTALL_ALLOWED
}
