/*
 * Holds one name and value row of the JSON export, which may nest further rows as children and so
 * forms a tree. Equality and hash cover the name, the value and the whole child list, so two trees
 * are equal only if every nested row matches, in order.
 */
package com.nornetec.arielle.export.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A labelled value of the JSON export, with optional child rows.
 */
public final class NameValueJson {

  private final String name;
  private final String value;
  private final List<NameValueJson> children;

  public NameValueJson(String name, String value) {
    // A leaf row gets an empty immutable child list, never null, so toString and equals can read
    // the children without a null check.
    this(name, value, ImmutableList.<NameValueJson>of());
  }

  public NameValueJson(String name, String value, List<NameValueJson> children) {
    this.name = name;
    this.value = value;
    this.children = children;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /**
   * NON_EMPTY makes Jackson leave the children property out of the JSON when the list is empty, so
   * a leaf row is written as name and value only.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public List<NameValueJson> getChildren() {
    return children;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof NameValueJson)) {
      return false;
    }
    NameValueJson that = (NameValueJson) o;
    return Objects.equal(name, that.name) && Objects.equal(value, that.value) && Objects.equal(children, that.children);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, value, children);
  }

  @Override
  public String toString() {
    // For a leaf with name "Cores" and value "8" this gives "Cores=8"; with children, the list's
    // own text follows the value directly.
    return name + "=" + value + (children.isEmpty() ? "" : children.toString());
  }
}
