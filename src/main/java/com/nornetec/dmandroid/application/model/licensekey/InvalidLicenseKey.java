/*
 * Placeholder key held as a single shared instance. Its accessors return empty strings and zero
 * and isValid is always false, so holders such as LicenseKeyState can keep a non-null key until a
 * real one is set.
 */
package com.nornetec.dmandroid.application.model.licensekey;

public class InvalidLicenseKey implements LicenseKey {

	private static final InvalidLicenseKey INSTANCE = new InvalidLicenseKey();
	
	private InvalidLicenseKey() {
		// Hide constructor
	}
	
	public static LicenseKey getInstance() {
		return INSTANCE;
	}
	
	@Override
	public String getKeyString() {
		return "";
	}

	@Override
	public String getTypeCode() {
		return "";
	}

	@Override
	public String getProductCode() {
		return "";
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public String getSha512Base64Hash() {
		return "";
	}

	@Override
	public int getOriginalActivationCount() {
		return 0;
	}

	@Override
	public String getTypeCodeWithoutNumber() {
		return "";
	}
	
	

}
