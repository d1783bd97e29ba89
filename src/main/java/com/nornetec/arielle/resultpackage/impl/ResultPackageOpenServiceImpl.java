/*
 * Opens a result package from zip bytes by wrapping a raw-file reader, built from the bytes,
 * product and source id, in a model view. The two-argument form passes a null product.
 */
package com.nornetec.arielle.resultpackage.impl;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.resultpackage.ResultPackageOpenService;
import com.google.common.io.ByteSource;

public class ResultPackageOpenServiceImpl implements ResultPackageOpenService {

  @Override
  public ResultPackageAsModelsFromZip openZip(ByteSource zipFileBytes, String sourceId) {
    return openZip(zipFileBytes, null, sourceId);
  }

  @Override
  public ResultPackageAsModelsFromZip openZip(ByteSource zipFileBytes, Product product, String sourceId) {
    return new ResultPackageAsModelsFromZip(new ResultPackageAsRawFilesFromZip(zipFileBytes, product, sourceId));
  }
}
