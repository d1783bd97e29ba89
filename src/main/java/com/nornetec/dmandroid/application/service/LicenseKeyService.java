/*
 * Declares the license key operations: registering a key string and getting its resulting state,
 * querying validity, watermark, raw key string, key object and license type, and subscribing
 * listeners to state changes. LICENSE_KEY_FILE_NAME names the key file.
 */
package com.nornetec.dmandroid.application.service;

import com.nornetec.dmandroid.application.model.licensekey.LicenseKey;
import com.nornetec.dmandroid.application.model.licensekey.LicenseKeyState;

/**
 * Service class providing functionality for reading, saving and registering a license key.
 *
 */
public interface LicenseKeyService {	
    
    public static final String LICENSE_KEY_FILE_NAME = "key.txt";
    
    public interface LicenseKeyListener {
        void onKeyStatusChanged(LicenseKeyState state);
    }
    
    LicenseKeyState register(String key);
    
    LicenseKeyState getState();
    
    boolean isValidKey();
    
    String getWatermark();
    
    String getKeyString();
    
    LicenseKey getKey();
    
    LicenseType getLicenseType();
    
    void addLicenseKeyStateListener(LicenseKeyListener listener);
}
