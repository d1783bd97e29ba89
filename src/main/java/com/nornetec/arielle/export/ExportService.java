package com.nornetec.arielle.export;

import com.nornetec.arielle.export.impl.ExportParameters;
import com.nornetec.arielle.resultpackage.ResultPackageAsModels;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The ExportService is responsible for exporting ResultPackages into XML or HTML format.
 */
public interface ExportService {

  /**
   * Generates an XML export from the provided {@link com.nornetec.arielle.resultpackage.ResultPackageAsModels}.
   *
   * @param resultPackageAsModels the result packages Models to generate
   * @param exportParameters parameters used in the export
   * @return a byte array containing the exported data
   */
  byte[] exportAsXml(ImmutableList<ResultPackageAsModels> resultPackageAsModels,
      ExportParameters exportParameters);

  /**
   * Generates an HTML export for the given result system name and partial result package XML.
   *
   * @param resultSystemName the result system name
   * @param partialArielleResultPackageXml the partial result package XML
   * @return a byte array containing the exported data
   * @deprecated
   * use {@link ExportService#exportAsHtml(ImmutableList, ExportParameters)} instead
   */

  @Deprecated
  byte[] exportAsHtml(String resultSystemName, String partialArielleResultPackageXml);

  /**
   *  Generates an HTML export for given {@link com.nornetec.arielle.resultpackage.ResultPackageAsModels}
   * @param resultPackageAsModels list of ResultPackageModel
   * @param exportParameters parameters used in the export
   * @return a byte array containing the exported data
   */
  byte[] exportAsHtml(ImmutableList<ResultPackageAsModels> resultPackageAsModels, ExportParameters exportParameters);


  /**
   * Returns a map of result packages which failed to be exported and their failure message.
   *
   * @return a map of failed export result packages and their failure message
   */
  ImmutableMap<ResultPackageAsModels, String> getErrors();
}
