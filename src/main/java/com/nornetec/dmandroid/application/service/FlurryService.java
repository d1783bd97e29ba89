/*
 * Sends analytics events through FlurryAgent for sessions, page views, benchmark start and stop,
 * completed workloads and reported exceptions, each as a string map. Every public method first
 * calls isNetworkAllowed, which asks LicenseKeyServiceImpl for the license type and suppresses all
 * reporting when it is BDP. A single lazily created instance is shared through getInstance. The
 * context from the first call is kept, and contexts passed in later calls are ignored.
 */
package com.nornetec.dmandroid.application.service;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.nornetec.dmandroid.application.util.SystemUtils;
import com.nornetec.dmandroid.workload.model.BenchmarkRunContext;
import com.nornetec.dmandroid.workload.model.WorkloadRun;

import java.util.HashMap;
import java.util.Map;

public class FlurryService {

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static FlurryService theInstance;
    private Context context;
    
    public static final String TAG = "flurryservice";
    
    // event names
    public static final String LOG_START_BENCHMARK = "start benchmark";
    public static final String LOG_STOP_BENCHMARK = "stop benchmark";
    public static final String LOG_ORIENTATION = "orientation";
    public static final String LOG_EXCEPTION = "error";
    public static final String LOG_WORKLOAD_COMPLETED = "workload completed";
    
    private FlurryService(Context context) {
        this.context = context;
    }

    /**
     * The check-then-create is not synchronized.
     */
    public static FlurryService getInstance(Context context) {
        if (theInstance == null) {
            theInstance = new FlurryService(context);
        }
        return theInstance;
    }
    
    /**
     * Opens the analytics session for the activity, turns on logging, and sets the user id to the
     * value from SystemUtils.getUniqueSystemId.
     */
    public void startSession(final Activity activity) {
        if (isNetworkAllowed()) {
            Log.d(TAG, "flurry: start session");
            FlurryAgent.onStartSession(activity, "YOUR_FLURRY_API_KEY");
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogEvents(true);
            
            // user id is unique system id
            FlurryAgent.setUserId(SystemUtils.getUniqueSystemId(activity));
        }
    }

    /**
     * Builds one entry per workload, keyed as "<workload name for this preset> - fps: " with the
     * average fps string as the value. Workloads whose names match for this preset overwrite each
     * other's entry. The overall, graphics and physics scores from the result formula are then
     * added as three more entries.
     */
    public void stopBenchmark(BenchmarkRunContext benchmarkRunContext) {
        if (isNetworkAllowed()) {
            Log.d(TAG, "flurry: stop benchmark");
            final Map<String, String> statistics = new HashMap<String, String>();
            for (WorkloadRun run : benchmarkRunContext.getWorkloadRuns()) {
                statistics.put(run.getWorkload().getName(benchmarkRunContext.getBenchmarkTest().getPreset())+" - fps: ", run.getWorkloadResult().getAverageFpsString());
            }
            statistics.put("3dmark score", String.valueOf(benchmarkRunContext.getResultFormula().getOverallScore()));
            statistics.put("graphics score", String.valueOf(benchmarkRunContext.getResultFormula().getGraphicsScore()));
            statistics.put("physics score", String.valueOf(benchmarkRunContext.getResultFormula().getPhysicsScore()));
            
            FlurryAgent.logEvent(LOG_STOP_BENCHMARK, statistics);
        }
    }

    public void startBenchmark(final Activity activity) {
        if (isNetworkAllowed()) {
            Log.d(TAG, "flurry: start benchmark");
            Map<String, String> debugParams = SystemUtils.extractDebugInfo(activity);
            FlurryAgent.logEvent(LOG_START_BENCHMARK, debugParams);
            // Double-brace initialization creates an anonymous HashMap subclass with the single
            // orientation entry.
            FlurryAgent.logEvent(LOG_ORIENTATION, new HashMap<String, String>() {{
                put(LOG_ORIENTATION, SystemUtils.getScreenOrientation(activity));
            }});
        }
    }

    /**
     * With a null throwable, only the description is sent. Otherwise the message and every stack
     * frame are added, with the frames joined back to back and no separator.
     */
    public void reportException(String description, Throwable throwable) {
        if (isNetworkAllowed()) {
            Map<String, String> debugParams = new HashMap<String, String>();
            debugParams.put("description", description);
            if (throwable != null) {
                debugParams.put("throwable", throwable.getMessage());
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < throwable.getStackTrace().length; i++) {
                    sb.append(throwable.getStackTrace()[i].toString());
                }
                debugParams.put("stacktrace", sb.toString());
            }
            FlurryAgent.logEvent(LOG_EXCEPTION, debugParams);
        }
    }

    public void pageView() {
        if (isNetworkAllowed()) {
            Log.d(TAG, "flurry: pageview");
            FlurryAgent.onPageView();
        }
    }

    public void stopSession(final Activity activity) {
        if (isNetworkAllowed()) {
            Log.d(TAG, "flurry: stop session");
            FlurryAgent.onEndSession(activity);
        }
    }

    /**
     * Evaluated fresh on every call, so a change of license type takes effect from the next event
     * onward. Any license type other than BDP allows reporting.
     */
    private boolean isNetworkAllowed() {
        boolean result = true;
        
        // If a BDP license key exists then do not allow network access
        if (LicenseKeyServiceImpl.getInstance(context).getLicenseType() == LicenseType.BDP) {
            result = false;
        }

        Log.d(TAG, "flurry: network allowed: " + result);
        return result;
    }

    /**
     * Logs the workload's name, fps, time and the current screen orientation, each converted to a
     * string.
     */
    public void workloadCompleted(final Activity activity, final String workloadName, final float fps, final long time) {
        if (isNetworkAllowed()) { 
            FlurryAgent.logEvent(LOG_WORKLOAD_COMPLETED, new HashMap<String, String>() {{
                put("name", workloadName);
                put("fps", String.valueOf(fps));
                put("time", String.valueOf(time));
                put(LOG_ORIENTATION, SystemUtils.getScreenOrientation(activity));
            }});
        }
    }
}
