package com.nornetec.arielle.resultpackage;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.resultpackage.impl.ResultPackageAsModelsFromZip;
import com.google.common.io.ByteSource;

/**
 * Opens result packages (zip files). Opening reads nothing yet: a package that cannot be read fails
 * when its models are asked for.
 */
public interface ResultPackageOpenService {

  /**
   * The product is the one the result XML names.
   */
  ResultPackageAsModelsFromZip openZip(ByteSource zipFileBytes, String sourceId);

  /**
   * The package is read as a result of the given product, for older result files that name none.
   */
  ResultPackageAsModelsFromZip openZip(ByteSource zipFileBytes, Product product, String sourceId);
}
