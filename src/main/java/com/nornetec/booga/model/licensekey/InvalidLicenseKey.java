/*
 * Null-object license key: one shared instance whose getters return an empty string or zero and
 * whose isValid is false, so holders such as LicenseKeyState can start from it instead of null.
 */
package com.nornetec.booga.model.licensekey;

public class InvalidLicenseKey implements LicenseKey {
  
  private static final InvalidLicenseKey INSTANCE = new InvalidLicenseKey();
  
  private InvalidLicenseKey() {
  }
  
  public static LicenseKey getInstance() {
    return INSTANCE;
  }

  public String getKeyString() {
    return "";
  }

  public String getTypeCode() {
    return "";
  }
  
  public String getTypeCodeWithoutNumber() {
    return "";
  }
  
  @Override
  public int getOriginalActivationCount() {
    return 0;
  }

  public String getProductCode() {
    return "";
  }

  public boolean isValid() {
    return false;
  }
  
  public String getSha512Base64Hash() {
    return "";
  }
}
