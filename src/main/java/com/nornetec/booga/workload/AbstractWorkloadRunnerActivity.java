/*
 * Drives a benchmark run by launching the workload activity for one WorkloadRun at a time and
 * collecting each result. The BenchmarkRunContext comes from the Application, cast to
 * BenchmarkRunContextProvider, or from saved instance state. It is written back to the Application
 * before each launch and after each result. decideNextAction is the central step: it skips while a
 * timer is pending, polls tryFileLock every second until that succeeds, then asks
 * decideNextActionHook whether to launch the next run or finish. The 8 s watchdog and the 1 s lock
 * retry never run together, and both stop while the activity is paused.
 */
package com.nornetec.booga.workload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.nornetec.booga.model.BenchmarkRunContext;
import com.nornetec.booga.model.WorkloadRun;
import com.nornetec.booga.model.WorkloadStatus;
import com.nornetec.booga.model.impl.WorkloadResultImpl;
import com.nornetec.booga.nativewrapper.dmicf.IcfNativeWrapperInterface;
import com.nornetec.booga.util.Log;
import com.nornetec.booga.xml.BenchmarkXmlBuilder;
import com.nornetec.booga.xml.BenchmarkXmlParser;
import com.nornetec.booga.xml.SetXmlBuilder;
import com.nornetec.booga.xml.SetXmlParser;
import com.nornetec.booga.xml.XmlUtil;

/**
 * AbstractWorkloadRunnerActivity has the common logic needed by the Activity that implements the
 * run flow for the whole benchmark and is responsible for starting other Activities meant to run
 * individual workloads.
 */
public abstract class AbstractWorkloadRunnerActivity extends Activity {

	/**
	 * Bundle key under which onSaveInstanceState stores the context as benchmark XML.
	 */
	private static final String SAVED_BMRUN_CONTEXT_KEY = "BENCHMARK_RUN_CONTEXT";

	/**
	 * Returned by decideNextActionHook. HANDLED_BY_SUBCLASS makes decideNextAction do nothing,
	 * leaving the next step to the subclass.
	 */
	public static enum WorkloadDoneHookReturnValue {
		HANDLED_BY_SUBCLASS,
		FINISH,
		RUN_NEXT_WORKLOAD
	}

	/**
	 * Applications implementing this are expected to return the applications IcfNativeWrapperInterface implementation here.
	 * @return the application's IcfNativeWrapperInterface implementation.
	 */
	protected abstract IcfNativeWrapperInterface getNativeWrapper();

	/**
	 * Applications implementing this return the Activity subclass that runs individual workloads.
	 * @return the workload Activity class of the application.
	 */
	protected abstract Class<? extends Activity> getWorkloadActivityClass();

	/**
	 * Set to null by finish(). onCreate finishes at once if neither the Application nor saved
	 * state provides a context.
	 */
	private BenchmarkRunContext benchmarkRunCtx;

	/**
	 * Non-null only while a lock retry is pending. Each runnable clears its handler before calling
	 * decideNextAction, so that call is not skipped as a duplicate.
	 */
	private volatile Handler postponeDecideNextActionHandler;
	/**
	 * Non-null only while the watchdog is pending.
	 */
	private volatile Handler watchdogHandler;
	/**
	 * Set when onPause cancels a pending lock retry, so that onResume schedules it again.
	 */
	private boolean lockRetryPaused;

	private final Runnable postponeDecideNextActionRunnable = new Runnable() {
		public void run() {
			postponeDecideNextActionHandler = null;
			decideNextAction();
		}
	};

	/**
	 * If no result arrives within 8 s, the current run is marked INIT_FAIL "Timeout". The default
	 * hook then returns FINISH.
	 */
	private final Runnable watchdogTriggerRunnable = new Runnable() {
		public void run() {
			watchdogHandler = null;
			final WorkloadRun workloadRun = benchmarkRunCtx.getCurrentWorkloadRun();
			if (workloadRun != null) {
	            workloadRun.setWorkloadResult(new WorkloadResultImpl(WorkloadStatus.INIT_FAIL, "Timeout", 0.0f, null));
			}
			decideNextAction();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (benchmarkRunCtx == null) {
			// Read benchmark run context from application data
			benchmarkRunCtx = getBenchmarkRunContextFromApp();
		}
		// Saved state, when present, replaces the context read from the Application.
		if ((savedInstanceState != null) && (savedInstanceState.containsKey(SAVED_BMRUN_CONTEXT_KEY))) {
			// Extract saved benchmark run context
			extractSavedBenchmarkRunContext(savedInstanceState);
		}
		
		// With no context from either source there is nothing to run. A run still STARTED is a
		// workload activity that has not reported back yet: its result, or the watchdog that
		// onResume starts, decides the next action.
		if (benchmarkRunCtx == null) {
			finish();
		}
		else if (!isWaitingForWorkloadActivity()) {
			decideNextAction();
		}
	}

	private void extractSavedBenchmarkRunContext(Bundle savedInstanceState) {
		String bmRunXml = savedInstanceState.getString(SAVED_BMRUN_CONTEXT_KEY);

		BenchmarkXmlParser parser = new BenchmarkXmlParser(bmRunXml);
		this.benchmarkRunCtx = parser.getBenchmarkRunContext();
		Log.d("WorkloadRunnerActivity extractSavedBenchmarkRunContext " + benchmarkRunCtx);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result arriving stops the timeout before it can mark the run as failed.
		cancelWatchdog();

		try {
        	// runNextWorkload launched the activity with the run's index as the request code.
        	final int workloadRunIndex = requestCode;
			super.onActivityResult(requestCode, resultCode, data);
    		Log.d("WorkloadRunnerActivity onActivityResult resultCode: "+ resultCode + " requestCode: " + requestCode);
    		WorkloadRun workloadRun = benchmarkRunCtx.findByIndex(workloadRunIndex);
    		if (workloadRun == null) {
        		Log.d("WorkloadRunnerActivity onActivityResult called for unknown workload index");
    		}
    		else {
	    		// The returned set XML replaces the stored run completely, carrying the result the
	    		// workload activity wrote.
	    		if (data != null) {
	        		String resultXmlString = data.getStringExtra("com.nornetec.android.WorkloadSetXml");
	        		if (resultXmlString != null) {
	            		SetXmlParser parser = new SetXmlParser(resultXmlString);
	            		workloadRun = parser.getWorkloadRun();
	            		benchmarkRunCtx.replaceWorkloadRun(workloadRunIndex, workloadRun);
	        		}
	    		}
	
	    		// A non-OK result code only downgrades an OK status. For example, code 0 with OK
	    		// becomes SINGLE_INIT_FAIL "Activity resultCode 0"; STARTED or CANCEL are kept as
	    		// they are.
	    		if (resultCode != Activity.RESULT_OK) {
	    			if (workloadRun.getWorkloadResult().getWorkloadStatus() == WorkloadStatus.OK) {
	    				workloadRun.setWorkloadResult(new WorkloadResultImpl(WorkloadStatus.SINGLE_INIT_FAIL, "Activity resultCode " + resultCode, 0.0f, null));
	    			}
	    		}
	    		Log.d("onActivityResult " + workloadRun.getWorkload() + " " + workloadRun.getWorkloadResult());
	
				// Write the benchmark run context (along with possible new result) back to the application
	    		putBenchmarkRunContextToApp();
	
	    		decideNextAction();
    		}
    	}
		catch (Exception e) {
    		Log.e("error "+e,e);
			throw new RuntimeException("onActivityResult", e);
		}
	}

	/**
	 * Default policy: with no current run, run the next one. Any status other than OK (STARTED,
	 * CANCEL, INIT_FAIL) ends the benchmark.
	 */
	protected WorkloadDoneHookReturnValue decideNextActionHook() {
		WorkloadDoneHookReturnValue workloadDoneHookReturnValue;
		final WorkloadRun workloadRun = this.benchmarkRunCtx.getCurrentWorkloadRun();
		if (workloadRun == null) {
			workloadDoneHookReturnValue = WorkloadDoneHookReturnValue.RUN_NEXT_WORKLOAD;
		}
		else {
    		Log.d("WorkloadRunnerActivity onWorkloadDoneHook ");
			final boolean lastWorkloadNotOk = workloadRun.getWorkloadResult().getWorkloadStatus() != WorkloadStatus.OK;
			workloadDoneHookReturnValue = lastWorkloadNotOk ? WorkloadDoneHookReturnValue.FINISH : WorkloadDoneHookReturnValue.RUN_NEXT_WORKLOAD;
		}
		return workloadDoneHookReturnValue;
	}

	private void postponeDecideNextAction() {
		// Cancelling first leaves at most one retry pending. While the watchdog is pending, no
		// retry is scheduled at all.
		cancelPostponeDecideNextAction();
		if (watchdogHandler == null) {
			Log.d("WorkloadRunnerActivity postponeDecideNextAction");
			postponeDecideNextActionHandler = new Handler();
			postponeDecideNextActionHandler.postDelayed(postponeDecideNextActionRunnable, 1000);
		}
	}
	
	private void startWatchdog() {
		// Mirrors postponeDecideNextAction: no watchdog is started while a lock retry is pending.
		cancelWatchdog();
		if (postponeDecideNextActionHandler == null) {
			Log.d("WorkloadRunnerActivity startWatchdog");
			watchdogHandler = new Handler();
			watchdogHandler.postDelayed(watchdogTriggerRunnable, 8000);
		}
	}

    private void cancelWatchdog() {
    	if (watchdogHandler != null) {
			Log.d("WorkloadRunnerActivity cancelWatchdog");
    		watchdogHandler.removeCallbacks(watchdogTriggerRunnable);
    		watchdogHandler = null;
    	}
    }

	private void cancelPostponeDecideNextAction() {
		if (postponeDecideNextActionHandler != null) {
			Log.d("WorkloadRunnerActivity cancelPostponeDecideNextAction");
			postponeDecideNextActionHandler.removeCallbacks(postponeDecideNextActionRunnable);
			postponeDecideNextActionHandler = null;
		}
	}

	private void decideNextAction() {
		// A pending timer will call back here later, so this call is dropped rather than running
		// twice. The lock is tried only when no timer is pending, and a failure retries 1000 ms
		// later.
		if (watchdogHandler != null) {
			Log.d("WorkloadRunnerActivity decideNextAction: Watchdog waiting for onActivityResult. Skip this call.");
		}
		else if (postponeDecideNextActionHandler != null) {
			Log.d("WorkloadRunnerActivity decideNextAction: Polling for workload lock already scheduled. Skip this call.");
		}
		else if (!getNativeWrapper().tryFileLock()) {
			Log.d("WorkloadRunnerActivity decideNextAction: Acquiring workload lock failed. Polling once per second.");
			postponeDecideNextAction();
		}
		else {
    		final WorkloadDoneHookReturnValue workloadDoneHookReturnValue = decideNextActionHook();
    		Log.d("workloadDoneHookReturnValue " + workloadDoneHookReturnValue);
    		// HANDLED_BY_SUBCLASS has no case, so nothing happens for it here.
    		switch (workloadDoneHookReturnValue) {
    			case RUN_NEXT_WORKLOAD:
    				runNextWorkload();
    				break;
    			case FINISH:
    				finish();
    				break;
    		}
		}
	}

	private void runNextWorkload() {
		if (benchmarkRunCtx == null) {
			Log.d("WorkloadRunnerActivity runNextWorkload: benchmarkRunCtx == null");
			finish();
		}
		else {
    		WorkloadRun workloadRun = benchmarkRunCtx.getNextWorkloadRun();
			if (workloadRun == null) {
				Log.d("WorkloadRunnerActivity runNextWorkload: No more workloads to run.");
				finish();
				return;			
			}

			// STARTED marks the run as in progress. isWaitingForWorkloadActivity uses it after
			// recreation and in onResume.
			workloadRun.setWorkloadResult(new WorkloadResultImpl(WorkloadStatus.STARTED, "", 0.0f, null));

			// Write the benchmark run context (along with the started workload) back to the application
    		putBenchmarkRunContextToApp();

    		Intent intent = new Intent(this, getWorkloadActivityClass());
    		SetXmlBuilder setXmlBuilder = new SetXmlBuilder(workloadRun);
    		String setXml = XmlUtil.documentToString(setXmlBuilder.getDocument());
    		intent.putExtra("com.nornetec.android.WorkloadSetXml", setXml);
    		Log.d("WorkloadRunnerActivity startActivityForResult "+ workloadRun.getWorkload().getName());
    		// The requestCode is the workload run's index, looked up again in onActivityResult
    		int requestCode = benchmarkRunCtx.getIndex(workloadRun);
    		startActivityForResult(intent, requestCode);
    	}
	}

	@Override
	public void finish() {
		Log.d("WorkloadRunnerActivity finish");
		clearState();
		super.finish();
	}

	private void clearState() {
	    // Only this reference is dropped. The Application keeps the copy last written by
	    // putBenchmarkRunContextToApp.
	    benchmarkRunCtx = null;
	}

	@Override
	protected void onRestart() {
		Log.d("WorkloadRunnerActivity onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		Log.d("WorkloadRunnerActivity onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d("WorkloadRunnerActivity onResume");
		// onActivityResult is delivered before onResume, so a run still STARTED here has no result
		// yet; the watchdog gives it 8 s.
		if (isWaitingForWorkloadActivity()) {
			startWatchdog();
		}
		// A retry cancelled by onPause is rescheduled, unless the watchdog just started prevents
		// it.
		if (lockRetryPaused) {
			lockRetryPaused = false;
			postponeDecideNextAction();
		}
	    super.onResume();
	}

	private boolean isWaitingForWorkloadActivity() {
		// Requires a non-null benchmarkRunCtx.
		final WorkloadRun workloadRun = benchmarkRunCtx.getCurrentWorkloadRun();
		return (workloadRun != null) && (workloadRun.getWorkloadResult().getWorkloadStatus() == WorkloadStatus.STARTED);
	}

	@Override
	protected void onPause() {
		Log.d("WorkloadRunnerActivity onPause");
		// Both timers stop while paused. On resume, the watchdog is restarted if a run is still
		// STARTED, and a cancelled lock retry is scheduled again.
		cancelWatchdog();
		// Whether a retry was pending is recorded before it is cancelled, so onResume can
		// reschedule it.
		lockRetryPaused = postponeDecideNextActionHandler != null;
		cancelPostponeDecideNextAction();
	    super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d("WorkloadRunnerActivity onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d("WorkloadRunnerActivity onDestroy");
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("WorkloadRunnerActivity onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Serialises the whole context as XML for extractSavedBenchmarkRunContext to rebuild.
		final BenchmarkXmlBuilder benchmarkXmlBuilder = new BenchmarkXmlBuilder(benchmarkRunCtx);
		final String bmXmlString = XmlUtil.documentToString(benchmarkXmlBuilder.getDocument());
		outState.putString(SAVED_BMRUN_CONTEXT_KEY, bmXmlString);
	}    

	protected BenchmarkRunContext getBenchmarkRunContext() {
		return benchmarkRunCtx;
	}

    private BenchmarkRunContext getBenchmarkRunContextFromApp() {
    	BenchmarkRunContextProvider benchmarkRunContextProvider = getBenchmarkRunContextProvider();
    	BenchmarkRunContext runContext = benchmarkRunContextProvider.getCurrentBenchmarkRunContext();
		Log.d("WorkloadRunnerActivity getBenchmarkRunContextFromApp " + runContext);
		return runContext;
    }

    private void putBenchmarkRunContextToApp() {
    	BenchmarkRunContextProvider benchmarkRunContextProvider = getBenchmarkRunContextProvider();
    	benchmarkRunContextProvider.setCurrentBenchmarkRunContext(benchmarkRunCtx);    	
    }
    
	private BenchmarkRunContextProvider getBenchmarkRunContextProvider() {
		// The Application class must implement BenchmarkRunContextProvider, or this cast throws
		// ClassCastException.
		return (BenchmarkRunContextProvider)getApplication();
	}
}
