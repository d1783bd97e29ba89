/*
 * Groups a list of name and value rows under one name in the JSON export. Equality and hash use
 * both the name and the full list, in order.
 */
package com.nornetec.arielle.export.impl;

import com.google.common.base.Objects;

import java.util.List;

/**
 * A labelled group of rows of the JSON export, e.g. one graphics card.
 */
public final class NameValueObjectJson {

  private final String name;
  private final List<NameValueJson> value;

  public NameValueObjectJson(String name, List<NameValueJson> value) {
    this.name = name;
    // The list is stored as passed, not copied, so later changes by the caller show through
    // getValue.
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public List<NameValueJson> getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof NameValueObjectJson)) {
      return false;
    }
    NameValueObjectJson that = (NameValueObjectJson) o;
    return Objects.equal(name, that.name) && Objects.equal(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, value);
  }

  @Override
  public String toString() {
    return name + "=" + value;
  }
}
