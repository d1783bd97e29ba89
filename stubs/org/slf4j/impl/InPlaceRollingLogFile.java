/*
 * Stand-in for org.slf4j.impl.InPlaceRollingLogFile, a class of the app's own Android logging
 * binding (not part of SLF4J) that names the folder its rolling log file is kept in. The binding
 * used here (slf4j-simple) logs to the console, so this keeps the folder for a file log and writes
 * nothing itself.
 */
package org.slf4j.impl;

import java.io.File;

public final class InPlaceRollingLogFile {

  private static volatile File location;

  private InPlaceRollingLogFile() {
  }

  /**
   * Sets the folder of the rolling log file; called before the first log call of a run.
   */
  public static void setInPlaceRollingLogFileLocation(File folder) {
    location = folder;
  }
}
