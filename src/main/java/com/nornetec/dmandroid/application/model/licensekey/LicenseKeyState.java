/*
 * Mutable holder that pairs a license key with a watermark string. It starts with an empty
 * watermark and the invalid placeholder key, so isValid is false until setKey supplies a valid
 * key.
 */
package com.nornetec.dmandroid.application.model.licensekey;

/**
 * Stores the license key and its watermark.
 */
public class LicenseKeyState {
	
	private String watermark;
	private LicenseKey key;
	
	public LicenseKeyState() {
		this.watermark = "";
		this.key = InvalidLicenseKey.getInstance();
	}
	
	public boolean isValid() {
		return key.isValid();
	}
	
	public LicenseKey getKey() {
		return key;
	}
	
	public void setKey(LicenseKey key) {
		this.key = key;
	}
	
	public void setWatermark(String watermark) {
		this.watermark = watermark;
	}
	
	public String getWatermark() {
		return watermark;
	}

}
