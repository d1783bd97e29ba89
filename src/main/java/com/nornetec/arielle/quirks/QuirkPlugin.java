/*
 * The same plugin instances are run one after another on one DOM, so each plugin sees the changes
 * made by those before it.
 */
package com.nornetec.arielle.quirks;

import com.nornetec.arielle.model.types.Product;

import org.w3c.dom.Document;

/**
 * Rewrites a result XML of an older form, in place, into the form the deserializer reads. A plugin
 * names the products it applies to with QuirkConfig; QuirkIgnore keeps it from being run.
 */
public interface QuirkPlugin {

  void handleQuirk(Document document, Product product);
}
