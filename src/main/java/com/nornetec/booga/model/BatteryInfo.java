/*
 * Plain bean filled in by its caller and turned into JSON with JsonUtil. The level and state are 0
 * and null until set, and a state other than OK names why a battery test cannot run.
 */
package com.nornetec.booga.model;

import com.nornetec.arielle.util.JsonUtil;

/**
 * The battery level and whether it allows a battery test, as JSON for the pages.
 */
public class BatteryInfo {

    public enum BatteryState {
        OK,
        ERROR_NO_BATTERY_DATA,
        ERROR_PLUGGED_IN,
        ERROR_NOT_ENOUGH_BATTERY
    }

    private int batteryLevel;
    private BatteryState batteryState;

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public BatteryState getBatteryState() {
        return batteryState;
    }

    public void setBatteryState(BatteryState batteryState) {
        this.batteryState = batteryState;
    }

    /**
     * E.g. {"batteryLevel":85,"batteryState":"OK"}.
     */
    public String toJson() {
        return JsonUtil.serialize(this);
    }
}
