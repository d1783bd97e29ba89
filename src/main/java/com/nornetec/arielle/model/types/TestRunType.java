/*
 * Bare constants with no fields or methods; only their names and declaration order tell them
 * apart.
 */
package com.nornetec.arielle.model.types;

/**
 * Why a test is in a run: selected by the user (EXPLICIT), run as part of another (IMPLICIT), not
 * run (NONE), or not known (UNKNOWN).
 */
public enum TestRunType {
  EXPLICIT,
  IMPLICIT,
  NONE,
  UNKNOWN
}
