/*
 * An immutable pair of product and version used as a value key. equals and hashCode both cover the
 * two parts, so equal keys hash alike.
 */
package com.nornetec.arielle.model.types;

import com.google.common.base.Objects;
import com.nornetec.arielle.model.Version;

/**
 * A product at one version; equal when both parts are equal.
 */
public final class ProductVersionKey {

  private final Product product;
  private final Version version;

  public ProductVersionKey(Product product, Version version) {
    this.product = product;
    this.version = version;
  }

  public Product getProduct() {
    return product;
  }

  public Version getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    // Also rejects null. The class is final, so instanceof cannot admit a subclass with different
    // equality.
    if (!(o instanceof ProductVersionKey)) {
      return false;
    }
    ProductVersionKey that = (ProductVersionKey) o;
    // Product is an enum, so == suffices; Objects.equal lets either version be null.
    return product == that.product && Objects.equal(version, that.version);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(product, version);
  }

  @Override
  public String toString() {
    return product + " " + version;
  }
}
