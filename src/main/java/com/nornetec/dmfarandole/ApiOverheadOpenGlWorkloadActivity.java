/*
 * Extends the workload host so that, when the workload ends, the draw-call samples from the
 * wrapper's result XML are added as a series. Their times are in seconds from the first resume.
 */
package com.nornetec.dmfarandole;

import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.DrawCallsSeriesKey;
import com.nornetec.booga.application.model.ResultEventData;
import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.booga.util.XmlUtil;
import com.nornetec.dmandroid.workload.workload.WorkloadActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The host of the OpenGL ES API-overhead workload: the workload host with this product's native
 * wrapper. Beside the fps series, the draw calls per frame of the workload's samples go to its
 * monitoring data when the workload ends, at seconds from its start.
 */
public class ApiOverheadOpenGlWorkloadActivity extends WorkloadActivity {

    /**
     * Wall-clock milliseconds of the first onResume; zero means not set yet.
     */
    private long startTime = 0;

    @Override
    protected NativeWrapperInterface createNativeWrapper() {
        return new NativeWrapper(this);
    }

    @Override
    protected void onResume() {
        // Set once, before super.onResume starts the run, so later resumes do not move the time
        // origin.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        super.onResume();
    }

    @Override
    public void onWorkloadEvent(BenchmarkEventType type) {
        super.onWorkloadEvent(type);
        if (type == BenchmarkEventType.END_WORKLOAD_WORK) {
            // Runs after super has recorded END_WORKLOAD_WORK. finishWorkload calls this before
            // tearDown, so the wrapper can still return its result.
            ResultEventData eventData = XmlUtil.parseWorkloadXml(getNativeWrapper().getResult());
            List<String> times = new ArrayList<String>();
            for (String timeStamp : eventData.getTimes()) {
                // Each stamp is read as milliseconds on the same clock as startTime. A stamp 2500
                // ms after the start becomes "2.5". A non-numeric stamp throws
                // NumberFormatException.
                times.add((Long.parseLong(timeStamp) - startTime) / 1000d + "");
            }
            // Times and samples are parallel lists, matched by position.
            workloadEventService.addSeries(new DrawCallsSeriesKey(), times, eventData.getDrawCallsSamples());
        }
    }
}
