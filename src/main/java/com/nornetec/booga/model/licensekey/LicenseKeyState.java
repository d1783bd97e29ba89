/*
 * Mutable holder pairing a license key with a watermark string; it starts with the invalid key and
 * an empty watermark, and its validity is the key's.
 */
package com.nornetec.booga.model.licensekey;

public class LicenseKeyState {
  
  private String watermark = "";
  private LicenseKey key = InvalidLicenseKey.getInstance();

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
