/*
 * Builds and checks license keys of the form product-type-xxxxx-xxxxx-xxxx-x-xxxxx, where fourteen
 * id characters are followed by a six-character base-29 checksum that depends on a per-product
 * secret. One factory assembles a new key from its parts and computes the checksum on demand. The
 * other parses a full key string and keeps the checksum it contains, so isValid can recompute and
 * compare. The checksum hashes the secret together with the key text that comes before the
 * checksum, keeps 29 bits of the result and encodes them.
 */
package com.nornetec.dmandroid.application.model.licensekey.genericalgorithm;

import com.nornetec.cryptoutil.Base29EncodedData;
import com.nornetec.cryptoutil.SecureHash;
import com.nornetec.cryptoutil.SecureHashSha512;
import com.nornetec.dmandroid.application.model.licensekey.LicenseKey;
import com.nornetec.dmandroid.application.util.LicenseKeyUtility;
import com.nornetec.dmandroid.application.util.ParsedLicenseKey;

/**
 * Generic algorithm License Key
 */
public final class GenericAlgorithmLicenseKey implements LicenseKey {

	public static final int checksumBits = 29;
	/**
	 * Rounds bits up to whole bytes: (29 + 8 - 1) / 8 = 36 / 8 = 4, which makes idByteCount 8.
	 */
	public static final int checksumBytes = (checksumBits + Byte.SIZE -1) / Byte.SIZE;
	
	public static final int idByteCount = checksumBytes * 2;
	
	/**
	 * Eight id bytes are 64 bits, and 64 × log 2 / log 29 ≈ 13.2, which rounds up to 14
	 * characters.
	 */
	public static final int idCharacterCount = 14; // ceil(8 * log(2) / log(29)) = 14
	/**
	 * 29^6 = 594,823,321 exceeds 2^29 = 536,870,912, so six base-29 characters cover every masked
	 * checksum value.
	 */
	public static final int checksumCharacterCount = 6; // ceil(4 * log(2) / log(29)) = 6
	
	private static final SecureHash secureHash = new SecureHashSha512();
	
	/**
	 * @param productCode product code
	 * @param typeCode E.g. "SPD-U-F-SmartPhone"
	 * @param encodedIdString 
	 * @param checksumSecret Secret salt per product
	 */
	public static GenericAlgorithmLicenseKey valueOf(String productCode, String typeCode, String encodedIdString, String checksumSecret) {
		// The encoded id is not checked here, but getKeyString later needs it to be exactly 14
		// characters.
		if (LicenseKeyUtility.checkProductCodeFormat(productCode) == false) {
			throw new IllegalArgumentException("Illegal productCode:"+productCode);
		}
		
		if (LicenseKeyUtility.checkTypeCodeFormat(typeCode) == false) {
			throw new IllegalArgumentException("Illegal productCode:"+typeCode);
		}
		
		// Keys built this way carry an empty provided checksum, so getKeyString computes the
		// checksum and isValid returns true.
		GenericAlgorithmLicenseKey instance = new GenericAlgorithmLicenseKey(encodedIdString, productCode, typeCode, checksumSecret);
		return instance;
	}
	
	/**
	 * Reproduce from full key string
	 * @param licenseKeyString
	 * @param checksumSecret
	 */
	public static GenericAlgorithmLicenseKey valueOf(String licenseKeyString, String checksumSecret) {
		ParsedLicenseKey str = LicenseKeyUtility.parseGenericLicenseKey(licenseKeyString);
		// The parsed data holds 14 id characters followed by 6 checksum characters, and data
		// shorter than 20 characters makes substring throw StringIndexOutOfBoundsException.
		String encodedIdString = str.getData().substring(0, idCharacterCount);
		assert encodedIdString.length() == idCharacterCount;
		String encodedChecksum = str.getData().substring(idCharacterCount, idCharacterCount + checksumCharacterCount);
		// This constructor takes its arguments in a different order: product, type, secret,
		// checksum, id.
		GenericAlgorithmLicenseKey instance = new GenericAlgorithmLicenseKey(str.getProductCode(), str.getTypeCode(), checksumSecret, encodedChecksum, encodedIdString);
		return instance;
	}

	
	private final String encodedIdString;
	private final String productCode;
	private final String typeCode;
	private final String providedChecksum;
	private final String checksumSecret;
	
	/**
	 * Constructs a new LicenseKey made out of parts. Should be used when creating a license key.
	 */
	private GenericAlgorithmLicenseKey(String encodedIdString, String productCode, String typeCode, String checksumSecret) {
		// An empty secret is refused with IllegalArgumentException, and a null secret fails on
		// length() with NullPointerException.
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
	 * Reproduces an existing license key. Should be used when validating a license key.
	 */
	private GenericAlgorithmLicenseKey(String productCode, String typeCode, String checksumSecret, String encodedChecksum, String encodedIdString) {
		if (checksumSecret.length() == 0) {
			throw new IllegalArgumentException("checksumSecret per product secret data required");
		}
		
		this.encodedIdString = encodedIdString;
		this.productCode = productCode;
		this.typeCode = typeCode;
		this.providedChecksum = encodedChecksum;
		this.checksumSecret = checksumSecret;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getKeyString() {
		try { 
			String checksum;
			// An empty provided checksum marks a newly built key, whose checksum is computed from
			// the secret. A parsed key returns the checksum it was read with, whether or not that
			// checksum matches.
			if (this.providedChecksum.length() == 0) {
				checksum = computeChecksum();
			} else {
				checksum = providedChecksum;
			}

			return getPartWithoutChecksum() + getChecksumPart(checksum);
		} catch (Exception e) {
			throw new RuntimeException("Encypting or checksumming license key failed", e);
		}

	}
	
	/** {@inheritDoc} */
	@Override
	public String getTypeCode() {
		return this.typeCode;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getProductCode() {
		return this.productCode;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isValid() {
		boolean result;
		// A key built from parts counts as valid by construction. A parsed key is valid only if
		// recomputing from the secret, product, type and id reproduces its checksum exactly.
		if (providedChecksum.length() == 0) {
			result = true;
		} else {
			try {
				result = computeChecksum().equals(providedChecksum);
			} catch (Exception e) {
				throw new RuntimeException("Failed to compute checksum", e);
			}
		}
		return result;
	}
	
	// Single letter, dash, 5 letters
	private String getChecksumPart(String checksum) {
		// Needs at least six characters; for the checksum ABCDEF this returns A-BCDEF.
		return checksum.substring(0,  1) + "-" +
				checksum.substring(1,  6);
	}
	
	private String getPartWithoutChecksum() throws Exception
	{
		assert encodedIdString.length() == idCharacterCount;
		// Splits the 14 id characters into groups of 5, 5 and 4, so with product P and type T the
		// result reads P-T-xxxxx-xxxxx-xxxx.
		String withoutChecksum =
				getProductCode() + "-" +
				getTypeCode() + "-" +
				encodedIdString.substring(0,  5) + "-" +
				encodedIdString.substring(5,  10) + "-" +
				encodedIdString.substring(10, 14);
		return withoutChecksum;
	}
	
	
	private String computeChecksum() throws Exception {
		// Because the secret is joined to the visible key text, changing the secret, product, type
		// or id changes the checksum.
		String hashedData = checksumSecret + "-" +
							 getPartWithoutChecksum();
		
		byte[] hashedBytes = secureHash.hashToBytes(hashedData, checksumBytes);
		// 29 % 8 = 5, so the mask (1 << 5) - 1 = 31 clears the top 3 bits of the first byte, which
		// leaves 5 + 24 = 29 bits.
		int unevenBitCount = checksumBits % Byte.SIZE;
		if (unevenBitCount != 0) {
			// Keep only the used low bits of the first byte
			hashedBytes[0] &= (1 << unevenBitCount) - 1;
		}
	
		// Produce encoded String from bytes
		Base29EncodedData encoded = Base29EncodedData.valueOf(hashedBytes);
		String encodedString = encoded.getEncoded();

		if (unevenBitCount != 0) {
			// The masked leading bits encode as the first alphabet character, which is dropped
			assert encodedString.charAt(0) == "2345679ACDEFHJKLMNPQRSTUVWXYZ".charAt(0);
			encodedString = encodedString.substring(1);
		}
		
		// For 29 bit checksum (4 bytes) we should always have 6 encoded characters
		assert encodedString.length() == checksumCharacterCount;
		return encodedString;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Equals

    /** {@inheritDoc} */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Like equals, this includes the secret and the provided checksum. A key built from parts
		// therefore never equals the same key parsed from its string, because the parsed key's
		// provided checksum is non-empty.
		result = prime * result + ((checksumSecret == null) ? 0 : checksumSecret.hashCode());
		result = prime * result + ((encodedIdString == null) ? 0 : encodedIdString.hashCode());
		result = prime * result + ((productCode == null) ? 0 : productCode.hashCode());
		result = prime * result + ((providedChecksum == null) ? 0 : providedChecksum.hashCode());
		result = prime * result + ((typeCode == null) ? 0 : typeCode.hashCode());
		return result;
	}

    /** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (getClass() != obj.getClass()) {
			result = false;
		} else {
			GenericAlgorithmLicenseKey other = (GenericAlgorithmLicenseKey) obj;
			if (checksumSecret == null) {
				if (other.checksumSecret != null) {
					return false;
				}
			} else if (!checksumSecret.equals(other.checksumSecret)) {
				return false;
			}

			if (encodedIdString == null ? other.encodedIdString != null : !encodedIdString.equals(other.encodedIdString)) {
				result = false;
			} else {
				if (productCode == null) {
					if (other.productCode != null) {
						return false;
					}
				} else if (!productCode.equals(other.productCode)) {
					return false;
				}

				if (providedChecksum == null) {
					if (other.providedChecksum != null) {
						return false;
					}
				} else if (!providedChecksum.equals(other.providedChecksum)) {
					return false;
				}

				if (typeCode == null) {
					if (other.typeCode != null) {
						result = false;
					}
				} else if (!typeCode.equals(other.typeCode)) {
					result = false;
				}
			}
		}
		return result;
	}

    /** {@inheritDoc} */
	@Override
	public String toString() {
		// Leaves out the secret and the checksum, so neither appears in the text.
		return "GenericAlgorithmLicenseKey [encodedIdString=" + encodedIdString
				+ ", productCode=" + productCode + ", typeCode=" + typeCode + "]";
	}

	@Override
	public String getSha512Base64Hash() {
		// Hashes the full key string, which for a newly built key first computes the checksum; a
		// failure there surfaces as RuntimeException.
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
