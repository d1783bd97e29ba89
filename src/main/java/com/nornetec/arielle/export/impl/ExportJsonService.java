package com.nornetec.arielle.export.impl;

import com.nornetec.arielle.resultpackage.ResultPackageAsModels;

/**
 * Builds the model an export shows of one result package.
 */
public interface ExportJsonService {

  /**
   * @throws RuntimeException if the package cannot be read or lacks what the export shows
   */
  ExportJsonModel createExportJsonModel(ResultPackageAsModels resultPackage, ExportParameters config);
}
