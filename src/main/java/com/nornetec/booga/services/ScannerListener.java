/*
 * One callback with no arguments; the listener learns only that scanning ended.
 */
package com.nornetec.booga.services;

/**
 * Told when the media scanner has indexed the stored result files.
 */
public interface ScannerListener {

  void scanningFinished();
}
