/*
 * Parses and checks license keys of the form product code, type code, then four five-character
 * data groups, joined by hyphens, and reads an activation count from the digits that end a type
 * code. It also gives a Base64 text of a SHA-512 hash. The patterns are compiled once as static
 * fields and shared by every call.
 */
package com.nornetec.dmandroid.application.util;

import android.util.Base64;

import com.nornetec.cryptoutil.SecureHash;
import com.nornetec.cryptoutil.SecureHashSha512;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseKeyUtility
{

	private static final String typeCodeParts = "^([A-Z]+)([0-9]+)$";
	private static final String prefixPartRegex = "[A-Z0-9]{1,7}";
	private static final String dataPartRegex = "[2345679ACDEFHJKLMNPQRSTUVWXYZ]{5}";
	private static final Pattern whiteSpacePattern = Pattern.compile("\\s+");
	private static final SecureHash secureHash = new SecureHashSha512();
	private static final Pattern typeCodePartsPattern = Pattern.compile(typeCodeParts);

	private static final Pattern licenseKeyPattern = Pattern.compile("^(" + prefixPartRegex + ")" + "-" + "(" + prefixPartRegex
			+ ")-(" + dataPartRegex + ")-(" + dataPartRegex + ")-(" + dataPartRegex + ")-(" + dataPartRegex + ")$");

	private static final Pattern prefixPartPattern = Pattern.compile("^" + prefixPartRegex + "$");

	public static String getSha512Base64Hash(final String input)
	{
		byte[] inputHashbytes = secureHash.hashToBytes(input);
		byte[] base64SHA512Bytes = Base64.encode(inputHashbytes, inputHashbytes.length);
		// Filter base64 characters so that line separators etc get removed
		char[] base64SHA512FilteredChars = whiteSpacePattern.matcher(new String(base64SHA512Bytes)).replaceAll("").toCharArray();
		return new String(base64SHA512FilteredChars);
	}

	public static String getTypeCodeWithoutNumber(final String typeCode)
	{
		Matcher m = typeCodePartsPattern.matcher(typeCode);
		if (!m.matches())
		{
			return typeCode;
		}
		else
		{
			return m.group(1);
		}
	}

	public static int getOriginalActivationCountFromKey(final String key)
	{
		ParsedLicenseKey parsedKey = parseGenericLicenseKey(key);
		return getOriginalActivationCountFromTypeCode(parsedKey.getTypeCode());
	}

	/**
	 * A type code of letters then digits gives the digits as a number, e.g. "PRO3" gives 3; one
	 * that does not fit, such as "PRO", gives 0. From a parsed key the type code has at most seven
	 * characters, so parseInt cannot overflow there, but a longer run of digits passed in directly
	 * throws NumberFormatException.
	 */
	public static int getOriginalActivationCountFromTypeCode(final String typeCode)
	{
		Matcher m = typeCodePartsPattern.matcher(typeCode);
		if (!m.matches())
		{
			return 0;
		}
		else
		{
			String numString = m.group(2);
			return Integer.parseInt(numString);
		}
	}

	public static boolean checkProductCodeFormat(final String productCode)
	{
		return prefixPartPattern.matcher(productCode).matches();
	}

	/**
	 * Same rule as for product codes: one to seven capital letters or digits.
	 */
	public static boolean checkTypeCodeFormat(final String productCode)
	{
		return prefixPartPattern.matcher(productCode).matches();
	}

	/**
	 * Whitespace is removed and letters upper-cased before matching, so "ab12 -
	 * pro3-22222-aaaaa-33333-44444" yields product "AB12", type "PRO3" and the four data groups
	 * joined into 20 characters; anything else throws IllegalArgumentException.
	 */
	public static ParsedLicenseKey parseGenericLicenseKey(final String input) throws IllegalArgumentException
	{
		String key = whiteSpacePattern.matcher(input).replaceAll("").toUpperCase();
		Matcher matcher = licenseKeyPattern.matcher(key);
		if (!matcher.matches())
		{
			throw new IllegalArgumentException("Input does not look like license key:" + key);
		}

		assert matcher.groupCount() == 6;

		ParsedLicenseKey result = new ParsedLicenseKey();

		result.setData(matcher.group(3) +
				matcher.group(4) +
				matcher.group(5) +
				matcher.group(6));
		result.setProductCode(matcher.group(1));
		result.setTypeCode(matcher.group(2));
		return result;
	}

}
