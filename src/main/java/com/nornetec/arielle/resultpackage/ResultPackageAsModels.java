/*
 * The read side of a result package: the run state, the optional system info and an id that names
 * the package in messages.
 */
package com.nornetec.arielle.resultpackage;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.si.SystemInfoXmlModel;

/**
 * A result package read into models.
 */
public interface ResultPackageAsModels {

  /**
   * The desktop system info, or null if the package has none.
   */
  SystemInfoXmlModel getSystemInfoModel();

  /**
   * @throws RuntimeException if the package cannot be read
   */
  BenchmarkRunState getBenchmarkRunState();

  /**
   * Used in error messages to name the package.
   */
  String getSourceId();
}
