/*
 * The two licence kinds, chosen by whether network use is allowed.
 */
package com.nornetec.dmandroid.application.service;

/**
 * Kind of licence the application runs under.
 */
public enum LicenseType {
    /**
     * Business licence: no network use, so no analytics and no result submission.
     */
    BDP,
    CONSUMER
}
