/*
 * Names the compatibility problems whose name() strings DlcInstallState.addKnownProblem stores.
 */
package com.nornetec.booga.productstate;

public enum KnownProblem {
  VIDEO_ENCODER_MISSING_H264,
  OPENGL_ES_DRIVER_NOT_COMPATIBLE,
  OPENGL_ES_DRIVER_EXTENSIONS_NOT_COMPATIBLE,
  SDK_VERSION_NOT_SUPPORTED,
  VULKAN_SUPPORT_MISSING,
  EARLY_DRIVER_VERSION,
  OPENGL_ES_DRIVER_NOT_WORKING
}
