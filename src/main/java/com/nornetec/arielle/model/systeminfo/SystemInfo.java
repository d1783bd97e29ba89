/*
 * Mutable snapshot holder: the three parts are created once and never replaced, and callers fill
 * them through the live list and the setters. toString reports only the processor count, the
 * battery level and the power source types.
 */
package com.nornetec.arielle.model.systeminfo;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of the device state the run watches: processors, battery and power source. Sent as
 * JSON to the monitoring service.
 */
public final class SystemInfo {

  /**
   * Final and returned directly by getCpus, so additions made by callers change this snapshot.
   */
  private final List<CpuData> cpus = new ArrayList<>();
  private final Battery battery = new Battery();
  private final PowerSource powerSource = new PowerSource();

  /**
   * The processors; the list is the snapshot's own, to be filled by whoever takes it.
   */
  public List<CpuData> getCpus() {
    return cpus;
  }

  public Battery getBattery() {
    return battery;
  }

  public PowerSource getPowerSource() {
    return powerSource;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("cpus", cpus.size()).add("battery", battery)
        .add("powerSource", powerSource).toString();
  }

  public static final class Battery {
    /**
     * Starts at -1 so an unfilled battery reads as unknown; toString then prints "-1%".
     */
    private int level = -1;
    private double temperature;

    /**
     * The charge in percent, -1 if unknown.
     */
    public int getLevel() {
      return level;
    }

    public void setLevel(int level) {
      this.level = level;
    }

    /**
     * In degrees Celsius, 0 if unknown.
     */
    public double getTemperature() {
      return temperature;
    }

    public void setTemperature(double temperature) {
      this.temperature = temperature;
    }

    @Override
    public String toString() {
      return level + "%";
    }
  }

  public static final class PowerSource {
    /**
     * Both fields start as UNKNOWN, so a fresh snapshot reports no plugged source.
     */
    private PowerSourceType type = PowerSourceType.UNKNOWN;
    private PowerSourceType maxDetectedType = PowerSourceType.UNKNOWN;

    public PowerSourceType getType() {
      return type;
    }

    public void setType(PowerSourceType type) {
      this.type = type;
    }

    /**
     * The type that counts for a battery run: a plugged source seen since the last reset.
     */
    public PowerSourceType getMaxDetectedType() {
      return maxDetectedType;
    }

    public void setMaxDetectedType(PowerSourceType maxDetectedType) {
      // Plain setter: nothing here compares types or keeps a maximum, so callers decide what
      // counts as higher.
      this.maxDetectedType = maxDetectedType;
    }

    @Override
    public String toString() {
      return type + " (max " + maxDetectedType + ")";
    }
  }
}
