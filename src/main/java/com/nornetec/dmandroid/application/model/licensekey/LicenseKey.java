/*
 * Read-only view of a license key, implemented by both the checksummed key and the always-invalid
 * placeholder. Callers can hold either one and call isValid before relying on the key string, its
 * hash or the type-code details.
 */
package com.nornetec.dmandroid.application.model.licensekey;

public interface LicenseKey {

	/**
	 * Get the whole license key string, including any dashes etc. separators.
	 */
	String getKeyString();
	
	/**
	 * Get base64 encoded SHA-512 hash of the license key.
	 */
	String getSha512Base64Hash();
	
	/**
	 * This is key type, like ITS-L-F-5.
	 */
	String getTypeCode();
	
	/**
	 * Type code with the number at its end removed, for when the
	 * number of activations is needed to be hidden.
	 */
	String getTypeCodeWithoutNumber();
	
	/**
	 * Number of activations taken from the type code.
	 */
	int getOriginalActivationCount();
	
	/**
	 * Code of the product the key belongs to.
	 */
	String getProductCode();
		
	/**
	 * Tells if this is a valid license key in respect to the checksum and other
	 * validation rules.
	 */
	boolean isValid();
	
	
}
