/*
 * Keeps four parallel lists, one entry per point, and thins them together using the same run
 * bounds as ChartData. The getters return the live lists, which is how low and avg get
 * overwritten. Those edits must keep every list as long as time, because the runs are computed
 * from the size of time alone.
 */
package com.nornetec.booga.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A chart series of (time, high, low, average) points, serialized as
 * {"time":[...],"high":[...],"low":[...],"avg":[...]}. The low and average lists may be
 * overwritten by position after the points are added.
 */
public class HiloChartData {

    private List<Double> time = new ArrayList<>();
    private List<Double> high = new ArrayList<>();
    private List<Double> low = new ArrayList<>();
    private List<Double> avg = new ArrayList<>();

    public void addPoint(double time, double high, double low, double avg) {
        this.time.add(time);
        this.high.add(high);
        this.low.add(low);
        this.avg.add(avg);
    }

    public List<Double> getTime() {
        return time;
    }

    public List<Double> getHigh() {
        return high;
    }

    public List<Double> getLow() {
        return low;
    }

    public List<Double> getAvg() {
        return avg;
    }

    /**
     * A series longer than amount is cut into amount runs of consecutive points; each run becomes
     * one point at its first time with the highest high, the lowest low and the mean average of
     * the run. A shorter series is kept as it is.
     */
    public void forceDataAmount(int amount) {
        if (time.size() <= amount) {
            return;
        }
        List<Double> newTime = new ArrayList<>();
        List<Double> newHigh = new ArrayList<>();
        List<Double> newLow = new ArrayList<>();
        List<Double> newAvg = new ArrayList<>();
        for (int i = 0; i < amount; i++) {
            // Example: 5 points with amount 2 give the runs [0,2) and [2,5). The first new point
            // is at time 0 with the larger of high0 and high1, the smaller of low0 and low1, and
            // the mean of avg0 and avg1. The second is at time 2, over points 2 to 4. Runs are
            // never empty here, so max and min do not throw.
            int from = i * time.size() / amount;
            int to = (i + 1) * time.size() / amount;
            newTime.add(time.get(from));
            newHigh.add(Collections.max(high.subList(from, to)));
            newLow.add(Collections.min(low.subList(from, to)));
            newAvg.add(ChartData.mean(avg.subList(from, to)));
        }
        time = newTime;
        high = newHigh;
        low = newLow;
        avg = newAvg;
    }
}
