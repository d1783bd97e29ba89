/*
 * Checks how forceDataAmount shrinks a series to a requested number of points by cutting it into
 * runs of consecutive points, for plain, high-low and marker series alike; each test fills a
 * series, shrinks it and compares the kept lists.
 */
package com.nornetec.booga.result;

import static org.junit.Assert.assertEquals;

import com.nornetec.arielle.util.JsonUtil;

import java.util.Arrays;

import org.junit.Test;

public class ChartDataTest {

    @Test
    public void longSeriesIsCutIntoRunsOfConsecutivePoints() {
        ChartData chart = new ChartData();
        for (int i = 0; i < 7; i++) {
            chart.addPoint(i * 0.5, i);
        }
        chart.forceDataAmount(3);
        // runs [0,1], [2,3], [4,5,6]: first time of each run, mean of its values
        assertEquals(Arrays.asList(0.0, 1.0, 2.0), chart.getTime());
        // Values are 0 to 6, so the runs average to 0.5, 2.5 and (4+5+6)/3 = 5.0.
        assertEquals(Arrays.asList(0.5, 2.5, 5.0), chart.getValue());
        assertEquals("{\"time\":[0.0,1.0,2.0],\"value\":[0.5,2.5,5.0]}", JsonUtil.serialize(chart));

        // Asking for more points than remain leaves the three as they are.
        chart.forceDataAmount(250);
        assertEquals(3, chart.getTime().size());
    }

    @Test
    public void hiloRunKeepsHighestHighLowestLowAndMeanAverage() {
        HiloChartData chart = new HiloChartData();
        chart.addPoint(0, 10, 0, 0);
        chart.addPoint(1, 30, 0, 0);
        chart.addPoint(2, 20, 0, 0);
        chart.addPoint(3, 40, 0, 0);
        // the low and average passes overwrite by position, as ResultCreator does
        for (int i = 0; i < 4; i++) {
            chart.getLow().set(i, 5.0 - i);
            chart.getAvg().set(i, 10.0 * i);
        }
        // Runs [0,1] and [2,3]: highs 10,30 and 20,40 keep 30 and 40; lows 5,4 and 3,2 keep 4 and
        // 2; averages 0,10 and 20,30 give 5 and 25.
        chart.forceDataAmount(2);
        assertEquals(Arrays.asList(0.0, 2.0), chart.getTime());
        assertEquals(Arrays.asList(30.0, 40.0), chart.getHigh());
        assertEquals(Arrays.asList(4.0, 2.0), chart.getLow());
        assertEquals(Arrays.asList(5.0, 25.0), chart.getAvg());
    }

    @Test
    public void markersKeepTheFirstOfEachRun() {
        EventChartData markers = new EventChartData();
        for (int i = 0; i < 5; i++) {
            markers.addStartPoint(i, "W" + i);
        }
        // Five markers fall into runs [0,1] and [2,3,4]; only the first marker of each run
        // survives, with its time.
        markers.forceDataAmount(2);
        assertEquals(Arrays.asList(0.0, 2.0), markers.getTime());
        assertEquals(Arrays.asList("W0", "W2"), markers.getName());
    }
}
