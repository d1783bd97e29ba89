/*
 * A single constant; SamplingInfo pairs it with an interval in milliseconds.
 */
package com.nornetec.arielle.monitoring;

/**
 * How a series was sampled.
 */
public enum SamplingInfoTypeEnum {
  INTERVAL
}
