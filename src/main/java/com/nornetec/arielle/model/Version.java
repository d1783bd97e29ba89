/*
 * Immutable version number held as an int array, parsed from dotted text, printed back to it and
 * compared part by part, with absent trailing parts read as 0. equals and hashCode compare the raw
 * arrays, so 1.2 and 1.2.0 are unequal even though each is greater than or equal to the other.
 */
package com.nornetec.arielle.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A version number of dot-separated parts, e.g. 1.2.3. The empty string is the version without
 * parts; missing parts count as 0 in comparisons. In JSON a version is its version string.
 */
public final class Version {

  /**
   * Digits, then any number of dot-and-digits groups; there are no leading, trailing or doubled
   * dots, no signs and no spaces.
   */
  private static final Pattern VALID = Pattern.compile("\\d+(\\.\\d+)*");

  private final int[] parts;

  /**
   * @throws IllegalArgumentException unless the text is empty or valid
   */
  @JsonCreator
  public Version(String version) {
    // Empty text is allowed separately because the pattern needs at least one digit; null fails
    // before the check, with a NullPointerException from isEmpty.
    Preconditions.checkArgument(version.isEmpty() || isValid(version), "Not a version: %s", version);
    // Splitting "" would yield one empty string, so empty text maps to zero parts instead.
    List<String> texts = version.isEmpty() ? Arrays.<String>asList() : Splitter.on('.').splitToList(version);
    parts = new int[texts.size()];
    for (int i = 0; i < parts.length; i++) {
      // The pattern does not limit the number of digits, so a part too large for int makes
      // parseInt throw NumberFormatException.
      parts[i] = Integer.parseInt(texts.get(i));
    }
  }

  public Version(int[] parts) {
    // Cloned so that later changes to the caller's array do not alter this version.
    this.parts = parts.clone();
  }

  /**
   * True for dot-separated numbers, e.g. "1.2.3"; false for "" and null.
   */
  public static boolean isValid(String version) {
    return version != null && VALID.matcher(version).matches();
  }

  public int getMajor() {
    return getPart(0);
  }

  public int getMinor() {
    return getPart(1);
  }

  private int getPart(int index) {
    return index < parts.length ? parts[index] : 0;
  }

  @JsonValue
  public String getVersionString() {
    return Joiner.on('.').join(Ints.asList(parts));
  }

  /**
   * The first count parts, missing ones as 0, e.g. 1.2.3 with 2 gives "1.2" and 1 with 2 gives "1.0".
   */
  public String getVersionString(int count) {
    int[] shown = new int[count];
    for (int i = 0; i < count; i++) {
      shown[i] = getPart(i);
    }
    return Joiner.on('.').join(Ints.asList(shown));
  }

  public boolean isGreaterThanOrEquals(Version other) {
    // Walks to the longer length, padding with 0. For 1.2 against 1.10 it stops at index 1 with 2
    // < 10 and returns false; for 1.2 against 1.2.0 it finds no difference and returns true.
    for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
      if (getPart(i) != other.getPart(i)) {
        return getPart(i) > other.getPart(i);
      }
    }
    return true;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version && Arrays.equals(parts, ((Version) o).parts);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(parts);
  }

  @Override
  public String toString() {
    return getVersionString();
  }
}
