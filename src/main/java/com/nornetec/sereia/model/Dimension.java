/*
 * Immutable width and height pair that Jackson fills from a JSON object with width and height
 * properties.
 */
package com.nornetec.sereia.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A display size in pixels.
 */
public final class Dimension {

  private final int width;
  private final int height;

  /**
   * Values are stored as given, with no check for zero or negative sizes.
   */
  @JsonCreator
  public Dimension(@JsonProperty("width") int width, @JsonProperty("height") int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
