/*
 * Builds, prints and checks license keys made of a product code, a type code, a 14-character id
 * and a 6-character checksum. A key comes either from parsing a user string, which keeps the
 * checksum the user gave, or from its parts, which leaves the checksum empty so that it is
 * computed. The checksum is a keyed hash: the per-product secret is joined to the key text without
 * checksum, hashed with SHA-512 down to 29 bits and written in Base29. getKeyString and isValid
 * both rebuild that text with getPartWithoutChecksum and call computeChecksum when they need the
 * checksum.
 */
package com.nornetec.booga.model.licensekey.genericalgorithm;

import com.nornetec.booga.model.licensekey.LicenseKey;
import com.nornetec.booga.util.LicenseKeyUtility;
import com.nornetec.booga.util.ParsedLicenseKey;
import com.nornetec.cryptoutil.Base29EncodedData;
import com.nornetec.cryptoutil.SecureHash;
import com.nornetec.cryptoutil.SecureHashSha512;

/**
 * Implements the generic algorithm license keys.
 */
public final class GenericAlgorithmLicenseKey implements LicenseKey {

  /**
   * Here id refers to the encoded id part of the license key.
   */
  public final static int idByteCount = 8;

  /**
   * Length of the id part; getPartWithoutChecksum prints it as groups of 5, 5 and 4 characters.
   */
  public final static int idCharacterCount = 14;

  /**
   * How many checksum bits we use.
   */
  public final static int checksumBits = 29;

  /**
   * Bytes requested from the hash; 4 bytes give 32 bits, and computeChecksum clears the top 3 of
   * them to keep checksumBits.
   */
  public final static int checksumBytes = 4;
  /**
   * Checksum length in Base29 digits once computeChecksum has dropped the leading zero digit.
   */
  public final static int checksumCharacterCount = 6;

  private static final SecureHash secureHash = new SecureHashSha512();

  private final String productCode;

  public String getTypeCode() {
    return typeCode;
  }

  private final String typeCode;

  /**
   * Checksum given with the parsed input key. Empty if the key was constructed
   * without one, in which case the checksum is computed.
   */
  private final String providedChecksum;

  private final String encodedIdString;

  /**
   * Per-product secret mixed into the checksum; both constructors reject an empty one, and a null
   * one fails on length().
   */
  private final String checksumSecret;

  /**
   * Use when user gives you a license key and you need to parse it for offline
   * validation.
   *
   * @param keyString the license key string
   * @return instance representing the keyString
   */
  public static GenericAlgorithmLicenseKey valueOf(String keyString, String checksumSecret) {
    // The parsed data is read as 14 id characters followed by 6 checksum characters; shorter data
    // makes substring throw.
    ParsedLicenseKey parsedLicenseKey = LicenseKeyUtility.parseGenericLicenseKey(keyString);
    String encodedIdString = parsedLicenseKey.getData().substring(0, idCharacterCount);
    assert encodedIdString.length() == idCharacterCount;
    String providedChecksum = parsedLicenseKey.getData().substring(idCharacterCount, idCharacterCount + checksumCharacterCount);
    return new GenericAlgorithmLicenseKey(parsedLicenseKey.getProductCode(), parsedLicenseKey.getTypeCode(), checksumSecret, providedChecksum, encodedIdString);
  }

  /**
   * Builds a key from its parts for printing; product and type code formats are checked but
   * idString is not, and it needs 14 characters for getPartWithoutChecksum to slice it.
   */
  public static GenericAlgorithmLicenseKey valueOf(String productCode, String typeCode, String idString, String checksumSecret) {
    if (!LicenseKeyUtility.checkProductCodeFormat(productCode)) {
      throw new IllegalArgumentException("Illegal productCode:" + productCode);
    }
    if (!LicenseKeyUtility.checkTypeCodeFormat(typeCode)) {
      throw new IllegalArgumentException("Illegal productCode:" + typeCode);
    }
    // The four-argument constructor leaves providedChecksum empty, so getKeyString computes the
    // checksum and isValid returns true.
    return new GenericAlgorithmLicenseKey(idString, productCode, typeCode, checksumSecret);
  }

  private GenericAlgorithmLicenseKey(String encodedIdString, String productCode, String typeCode, String checksumSecret) {
    if (checksumSecret.length() == 0) {
      throw new IllegalArgumentException("checksumSecret per product secret data required");
    }
    this.encodedIdString = encodedIdString;
    this.productCode = productCode;
    this.typeCode = typeCode;
    this.providedChecksum = "";
    this.checksumSecret = checksumSecret;
  }

  /**
   * Parsing constructor: keeps the checksum given with the key so isValid can compare it; its
   * argument order differs from the four-argument constructor, so callers must match it.
   */
  private GenericAlgorithmLicenseKey(String productCode, String typeCode, String checksumSecret,
      String checksum, String data) {
    if (checksumSecret.length() == 0) {
      throw new IllegalArgumentException("checksumSecret per product secret data required");
    }
    this.encodedIdString = data;
    this.productCode = productCode;
    this.typeCode = typeCode;
    this.providedChecksum = checksum;
    this.checksumSecret = checksumSecret;
  }

  @Override
  public String getKeyString() {
    // A given checksum is used as is, so a parsed key prints with the user's checksum even when it
    // does not match; any failure is rethrown unchecked.
    try {
      String checksumPart;
      if (providedChecksum.length() == 0) {
        checksumPart = computeChecksum();
      } else {
        checksumPart = providedChecksum;
      }
      // For product P, type T, id abcdefghijklmn and checksum uvwxyz the result is
      // P-T-abcde-fghij-klmnu-vwxyz: the first checksum digit closes the last id group.
      return getPartWithoutChecksum() + getChecksumPart(checksumPart);
    } catch (Exception err) {
      throw new RuntimeException("Encypting or checksumming license key failed", err);
    }
  }

  @Override
  public String getProductCode() {
    return productCode;
  }

  /**
   * Check validity of this key.
   * 
   * @return true if no checksum was provided or the provided checksum matches
   *         the computed one
   */
  @Override
  public boolean isValid() {
    // A key without a provided checksum counts as valid; otherwise the recomputed checksum must
    // equal the given one exactly, case included.
    boolean match = true;
    if (providedChecksum.length() == 0) {
      match = true;
    } else {
      try {
        match = computeChecksum().equals(providedChecksum);
      } catch (Exception err) {
        throw new RuntimeException("Failed to compute checksum", err);
      }
    }
    return match;
  }

  /**
   * Splits the 6-character checksum passed in after its first character, e.g. uvwxyz becomes
   * u-vwxyz.
   */
  private String getChecksumPart(String partWithoutChecksum) {
    return partWithoutChecksum.substring(0, 1) + "-" + partWithoutChecksum.substring(1, checksumCharacterCount);
  }
  
  private String getPartWithoutChecksum() throws Exception {
    assert encodedIdString.length() == idCharacterCount;
    // Product and type codes keep their own text; only the id is regrouped, and an id shorter than
    // 14 characters makes substring throw.
    String partWithoutChecksum = getProductCode() + "-"
        + getTypeCode() + "-"
        + 
        encodedIdString.substring(0,5) + "-" +
        encodedIdString.substring(5,10) + "-" +
        encodedIdString.substring(10,14);
    return partWithoutChecksum;
  }

  private String computeChecksum() throws Exception {
    // The secret leads the hashed text, so the same id gives different checksums under different
    // product secrets.
    String trimmedData = checksumSecret + "-" + getPartWithoutChecksum();
    byte[] checksumBytesd = secureHash.hashToBytes(trimmedData, checksumBytes);
    // 29 % 8 = 5, so 3 high bits are dropped: mask 0xff >> 3 = 0x1f keeps the low 5 bits of byte
    // 0, leaving 5 + 24 = 29 bits.
    if (checksumBits % 8 != 0) {
      // Mask high bits of the highest byte
      int uselessBitCount = 8 - (checksumBits % 8);
      int uselessBitsMask = 0xff >> uselessBitCount;
      checksumBytesd[0] &= uselessBitsMask;
    }
    Base29EncodedData encoded = Base29EncodedData.valueOf(checksumBytesd);
    String encodedChecksum = encoded.getEncoded();
    // The asserts expect 4 bytes to encode as 7 digits; with the top 3 bits cleared the value is
    // below 2^29 = 536,870,912 and so below 29^6 = 594,823,321, making the leading digit zero and
    // safe to drop.
    if (checksumBits % 8 != 0) {
      assert encodedChecksum.charAt(0) == "2345679ACDEFHJKLMNPQRSTUVWXYZ".charAt(0); // Throw away
                                                                // the most
                                                                // significant
                                                                // (and thus
                                                                // always
                                                                // zero) digit
      encodedChecksum = encodedChecksum.substring(1);
    }
    assert encodedChecksum.length() == checksumCharacterCount;
    return encodedChecksum;
  }

  @Override
  public int hashCode() {
    // Hash and equality cover the secret and the provided checksum, so a parsed key never equals
    // one built from the same parts, whose provided checksum is empty.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((checksumSecret == null) ? 0 : checksumSecret.hashCode());
    result = prime * result + ((encodedIdString == null) ? 0 : encodedIdString.hashCode());
    result = prime * result + ((productCode == null) ? 0 : productCode.hashCode());
    result = prime * result + ((providedChecksum == null) ? 0 : providedChecksum.hashCode());
    result = prime * result + ((typeCode == null) ? 0 : typeCode.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    GenericAlgorithmLicenseKey other = (GenericAlgorithmLicenseKey) obj;
    if (checksumSecret == null) {
      if (other.checksumSecret != null)
        return false;
    } else if (!checksumSecret.equals(other.checksumSecret))
      return false;
    if (encodedIdString == null) {
      if (other.encodedIdString != null)
        return false;
    } else if (!encodedIdString.equals(other.encodedIdString))
      return false;
    if (productCode == null) {
      if (other.productCode != null)
        return false;
    } else if (!productCode.equals(other.productCode))
      return false;
    if (providedChecksum == null) {
      if (other.providedChecksum != null)
        return false;
    } else if (!providedChecksum.equals(other.providedChecksum))
      return false;
    if (typeCode == null) {
      if (other.typeCode != null)
        return false;
    } else if (!typeCode.equals(other.typeCode))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // Leaves out the secret and the checksum.
    return "GenericAlgorithmLicenseKey [encodedIdString=" + encodedIdString + ", productCode=" + productCode + ", typeCode="
        + typeCode + "]";
  }

  public String getSha512Base64Hash() {
    // Hashes the full key string, so for a key built from parts the computed checksum is part of
    // the hashed text.
    return LicenseKeyUtility.getSha512Base64Hash(getKeyString());
  }

  @Override
  public String getTypeCodeWithoutNumber() {
    return LicenseKeyUtility.getTypeCodeWithoutNumber(typeCode);
  }

  @Override
  public int getOriginalActivationCount() {
    return LicenseKeyUtility.getOriginalActivationCountFromTypeCode(typeCode);
  }

  public String getEncodedIdString() {
    return encodedIdString;
  }

}
