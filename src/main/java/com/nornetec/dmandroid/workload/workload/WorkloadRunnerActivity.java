package com.nornetec.dmandroid.workload.workload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.booga.nativewrapper.impl.IceStormNativeWrapperImpl;
import com.nornetec.dmandroid.workload.model.BenchmarkRunContext;
import com.nornetec.dmandroid.workload.model.Workload;
import com.nornetec.dmandroid.workload.model.WorkloadError;
import com.nornetec.dmandroid.workload.model.WorkloadResultImpl;
import com.nornetec.dmandroid.workload.model.WorkloadRun;
import com.nornetec.dmandroid.workload.model.WorkloadSettings;
import com.nornetec.dmandroid.workload.util.Log;
import com.nornetec.dmandroid.workload.xml.WorkloadSettingsXmlBuilder;
import com.nornetec.arielle.util.XmlUtil;

import java.util.LinkedList;

/**
 * Runs the queued workload runs one at a time. Each runs in a WorkloadActivity started for result,
 * and this activity finishes when the queue is empty.
 */
public class WorkloadRunnerActivity extends Activity {
	private NativeWrapperInterface mNativeWrapper;
	private LinkedList<WorkloadRun> mWorkloadQueue;

	public WorkloadRunnerActivity() {
		mWorkloadQueue = new LinkedList<WorkloadRun>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BenchmarkRunContext context = getBenchmarkRunContext();
		// Works on a copy, so removing entries does not change the context's own list.
		mWorkloadQueue = new LinkedList<WorkloadRun>(context.getWorkloadRuns());
		
		// The wrapper of the workload WorkloadActivity runs, used here only for the file lock.
		mNativeWrapper = new IceStormNativeWrapperImpl(this);
		
		// Start first workload
		runNextWorkload();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d("WorkloadRunnerActivity onActivityResult resultCode: "+resultCode+ " requestCode: "+requestCode);
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Other result codes leave the run without a result, but the next workload still starts.
    	if(resultCode == Activity.RESULT_OK) {
        	String resultXmlString = data.getStringExtra(BundleKeys.RESULT_XML_KEY);     	
        	String errorMessageString = data.getStringExtra(BundleKeys.RESULT_ERROR_MESSAGE);
        	BenchmarkRunContext context = getBenchmarkRunContext();
        	
        	for(WorkloadRun run : context.getWorkloadRuns()) {
        		// The request code is the workload number. Every run with that number receives the
        		// result, and a negative number would never deliver a result.
        		if(run.getWorkload().getNumber() == requestCode) {
        			if(errorMessageString != null) {
        				run.setWorkloadResult(new WorkloadError(resultXmlString, errorMessageString));
        			}
        			else {
        				run.setWorkloadResult(new WorkloadResultImpl(resultXmlString));
        			}
        		}
        	}
        	
    	}
    	// Try the next workload
        runNextWorkload();    	

	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Retries once a second for as long as the lock stays unavailable. The Handler posts to the
	 * looper of the thread that creates it, here the UI thread.
	 */
	private void postRunNextWorkload() {
		// Retry running the next workload after a one second delay
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
				public void run() {
					runNextWorkload();
				}
			}, 1000);
	}

	private void runNextWorkload() {
		// Check if there's another workload that we can run
		WorkloadRun run = mWorkloadQueue.peekFirst();
		// An empty queue ends this activity.
		if (run == null) {
			Log.d("WorkloadRunnerActivity runNextWorkload: No more workloads to run.");
			finish();
		}
		else if (!mNativeWrapper.tryFileLock()) {
			// We could not get a file lock - try again after a while.
			Log.d("WorkloadRunnerActivity runNextWorkload: Not locked.");
			postRunNextWorkload();
		}
		else {
			// Remove the workload from the queue, so we won't try it again
			mWorkloadQueue.removeFirst();

			// Now that we have a file lock, we can run the workload
			Log.d("WorkloadRunnerActivity runNextWorkload: startActivityForResult.");

			// Setup launch intent for the WorkloadActivity
			Intent i = new Intent(this, WorkloadActivity.class);
			
			// Setting settings
			WorkloadSettings settings;
			settings = run.getWorkloadSettings();
			
			// Setting workload
			Workload workload = run.getWorkload();
			
			// Passing settings to WorkloadActivity
			WorkloadSettingsXmlBuilder xmlBuilder = new WorkloadSettingsXmlBuilder(settings);
			if (workload.isRequiredForDefaultRun()) {
				// The renderer names the primary result (the average fps) by the workload's name,
				// which WorkloadActivity maps to its result type; the demo's name maps to none.
				xmlBuilder.addSetting("workload_name", workload.getName(getBenchmarkRunContext().getBenchmarkTest().getPreset()));
			}
			// Settings travel to WorkloadActivity as an XML string under SETTINGS_XML_KEY.
			String workloadSettingsXmlString = XmlUtil.documentToString(xmlBuilder.getDocument());
			i.putExtra(BundleKeys.SETTINGS_XML_KEY, workloadSettingsXmlString);
			
			// Launch activity for result, with workload number as request code
			startActivityForResult(i, workload.getNumber());
		}
	}

	protected BenchmarkRunContext getBenchmarkRunContext() {
		BenchmarkRunContextProvider benchmarkRunContextProvider = this.getBenchmarkRunContextProvider();
    	return benchmarkRunContextProvider.getCurrentBenchmarkRunContext();
	}

	private BenchmarkRunContextProvider getBenchmarkRunContextProvider() {
    	// The application class must implement BenchmarkRunContextProvider, otherwise this cast
    	// throws ClassCastException.
    	return (BenchmarkRunContextProvider) this.getApplication();
    }
}
