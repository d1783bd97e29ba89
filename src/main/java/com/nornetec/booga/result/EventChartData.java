/*
 * Holds markers as parallel time and name lists. Thinning keeps some markers whole and drops the
 * others, rather than merging them, and replaces the lists that the getters handed out before.
 */
package com.nornetec.booga.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Named markers on the chart time axis, serialized as {"time":[...],"name":[...]}.
 */
public class EventChartData {

    private List<Double> time = new ArrayList<>();
    private List<String> name = new ArrayList<>();

    public void addStartPoint(double time, String name) {
        this.time.add(time);
        this.name.add(name);
    }

    public List<Double> getTime() {
        return time;
    }

    public List<String> getName() {
        return name;
    }

    /**
     * More markers than amount are cut into amount runs of consecutive markers, and the first
     * marker of each run is kept. Fewer markers are kept as they are.
     */
    public void forceDataAmount(int amount) {
        if (time.size() <= amount) {
            return;
        }
        List<Double> newTime = new ArrayList<>();
        List<String> newName = new ArrayList<>();
        for (int i = 0; i < amount; i++) {
            // Example: 7 markers with amount 3 keep markers 0, 2 and 4 (7/3 = 2 and 14/3 = 4 in
            // integer division), and the rest are dropped.
            int from = i * time.size() / amount;
            newTime.add(time.get(from));
            newName.add(name.get(from));
        }
        time = newTime;
        name = newName;
    }
}
