/*
 * Implementations must define equals and hashCode, as UntypedPassResultTypeKeyImpl does.
 */
package com.nornetec.arielle.model;

/**
 * The key of a result of one pass; -1 is the whole run. Implementations are map keys.
 */
public interface PassResultTypeKey {

  int getPassIndex();
}
