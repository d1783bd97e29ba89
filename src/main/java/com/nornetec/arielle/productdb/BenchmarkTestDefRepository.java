package com.nornetec.arielle.productdb;

import com.nornetec.arielle.model.types.ProductVersionKey;
import com.google.common.collect.ImmutableList;

/**
 * Looks up the DLC definitions of a product version.
 */
public interface BenchmarkTestDefRepository {

  ImmutableList<DlcDefinition> findDlcDefinitions(
      ProductVersionKey productVersionKey);
}
