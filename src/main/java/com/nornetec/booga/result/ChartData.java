/*
 * Collects points in two parallel lists that always grow together and can thin them to a fixed
 * count for the chart. The getters return the live lists, so edits through them change the series.
 * forceDataAmount replaces the lists, which detaches any lists taken before the call.
 */
package com.nornetec.booga.result;

import java.util.ArrayList;
import java.util.List;

/**
 * One chart series of (time, value) points, serialized as {"time":[...],"value":[...]}.
 */
public class ChartData {

    private List<Double> time = new ArrayList<>();
    private List<Double> value = new ArrayList<>();

    public void addPoint(double time, double value) {
        this.time.add(time);
        this.value.add(value);
    }

    public List<Double> getTime() {
        return time;
    }

    public List<Double> getValue() {
        return value;
    }

    /**
     * A series longer than amount is cut into amount runs of consecutive points; each run becomes
     * one point at its first time with the mean of its values. A shorter series is kept as it is.
     */
    public void forceDataAmount(int amount) {
        if (time.size() <= amount) {
            return;
        }
        List<Double> newTime = new ArrayList<>();
        List<Double> newValue = new ArrayList<>();
        for (int i = 0; i < amount; i++) {
            // Example: 10 points with amount 3 give the runs [0,3), [3,6) and [6,10), kept at
            // times 0, 3 and 6. Since there are more points than amount, no run is ever empty. An
            // amount of 0 or less leaves both lists empty.
            int from = i * time.size() / amount;
            int to = (i + 1) * time.size() / amount;
            newTime.add(time.get(from));
            newValue.add(mean(value.subList(from, to)));
        }
        time = newTime;
        value = newValue;
    }

    static double mean(List<Double> values) {
        double sum = 0;
        for (double v : values) {
            sum += v;
        }
        // An empty list gives NaN, because the division is done on doubles.
        return sum / values.size();
    }
}
