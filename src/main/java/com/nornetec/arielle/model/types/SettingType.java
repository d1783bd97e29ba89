/*
 * Bare constants naming the settings, with no fields or methods; renaming one changes its name()
 * as any code reading it sees.
 */
package com.nornetec.arielle.model.types;

/**
 * The settings of a run, a workload set or a workload.
 */
public enum SettingType {
  FPS_LOG_INTERVAL,
  FPS_RESULT_TYPE,
  LICENSE_KEY,
  MONITORING_DATA_FOLDER,
  OFFSCREEN_MODE,
  SET_NAME,
  SPEED_RUN,
  USE_SECONDARY_COMMAND_BUFFERS,
  WORKLOAD_NAME,
  WORKLOAD_PROGRESS_END,
  WORKLOAD_PROGRESS_START,
  WRITE_BENCHMARK_RUN_XML_PATH
}
