/*
 * Contract for a license key: its string form, derived codes, hash, activation count and validity.
 */
package com.nornetec.booga.model.licensekey;

public interface LicenseKey {


  String getSha512Base64Hash();

  String getKeyString();

  String getTypeCode();

  String getTypeCodeWithoutNumber();

  int getOriginalActivationCount();
  
  String getProductCode();

  boolean isValid();
  
}
