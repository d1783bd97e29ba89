/*
 * Thin wrapper over one core element; the value is read from the DOM on each call rather than
 * cached.
 */
package com.nornetec.arielle.model.si;

import org.w3c.dom.Element;

/**
 * A processor core.
 */
public final class CoreXmlModel {

  private final Element core;

  CoreXmlModel(Element core) {
    this.core = core;
  }

  /**
   * The number of threads as text, null if not stated.
   */
  public String getThreadCount() {
    return XmlModels.text(core, "thread_count");
  }
}
