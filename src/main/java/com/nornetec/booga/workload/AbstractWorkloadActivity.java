/*
 * Runs one workload in a full-screen GL view and hands its outcome back to the launching activity.
 * onCreate parses the set XML from the intent into a WorkloadRun, gives it to the native wrapper
 * that the subclass builds, locks landscape orientation and installs a WorkloadView. The renderer
 * calls logFps on each drawn frame and finishWorkload when the run ends. finishWorkload stores an
 * FPS or error result and returns the run as set XML through setResult. Any other route to
 * finish() first records CANCEL, and resultXmlSent makes sure the result is built at most once.
 */
package com.nornetec.booga.workload;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.nornetec.booga.model.WorkloadRun;
import com.nornetec.booga.model.WorkloadSettingId;
import com.nornetec.booga.model.WorkloadSettings;
import com.nornetec.booga.model.WorkloadStatus;
import com.nornetec.booga.model.impl.WorkloadResultImpl;
import com.nornetec.booga.nativewrapper.dmicf.IcfNativeWrapperInterface;
import com.nornetec.booga.util.Log;
import com.nornetec.booga.xml.SetXmlBuilder;
import com.nornetec.booga.xml.SetXmlParser;
import com.nornetec.booga.xml.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * AbstractWorkloadActivity encapsulates common functionality of individual Workload Activities
 * meant to be started from the AbstractWorkloadRunnerActivity-implementing Activity of an application.
 */
public abstract class AbstractWorkloadActivity extends Activity {

	/**
	 * The AbstractWorkloadActivity subclass is expected to use this to implementation of the
	 * IcfNativeWrapperInterface class needed for the particular application.
	 * @param audioPlayer that will be used in the created wrapper instance.
	 * @return the created wrapper instance.
	 */
	protected abstract IcfNativeWrapperInterface getNativeWrapper(MediaPlayerWrapper audioPlayer);

	/* builtin audio player */
	private final MediaPlayerWrapper audioPlayer = new MediaPlayerWrapper();

	/**
	 * Requested orientation from before lockOrientation; onDestroy restores it.
	 */
	private int oldOrientation;

	private WorkloadView glView = null;

	/**
	 * Set by the first sendResultXmlBack call. finishWorkload's own finish() call then skips the
	 * CANCEL result.
	 */
	private boolean resultXmlSent = false;

	private WorkloadRun workloadRun;

	private IcfNativeWrapperInterface nativeWrapper;

    /**
     * Frames seen by logFps. It starts at 0, so the first frame is never sampled.
     */
    private int frameCount = 0;
    /**
     * FPS samples taken every fpsLogInterval frames, passed into the OK result by finishWorkload.
     */
    private final Vector<Float> fpsLog = new Vector<Float>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.d("WorkloadActivity onCreate");
		super.onCreate(savedInstanceState);

		// Must come before setWorkloadRun below and every lifecycle callback, which all use
		// nativeWrapper without a null check.
		nativeWrapper = getNativeWrapper(audioPlayer);

		resultXmlSent = false;
		// Same extra key that sendResultXmlBack writes and the runner activity reads back.
		final String workloadSetXml = getIntent().getStringExtra("com.nornetec.android.WorkloadSetXml");

		SetXmlParser parser = new SetXmlParser(workloadSetXml);
		workloadRun = parser.getWorkloadRun();

		nativeWrapper.setWorkloadRun(workloadRun);

		oldOrientation = getRequestedOrientation();
		lockOrientation();

        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        glView = new WorkloadView(this);
        setContentView(glView);
        glView.setKeepScreenOn(true);
	}


    @Override
    protected void onPause() {
        Log.d("WorkloadActivity onPause");
        super.onPause();

        if (audioPlayer.getAudioPlayer() != null && audioPlayer.getAudioPlayer().isPlaying()) {
            audioPlayer.getAudioPlayer().pause();
        }

        // The native side is asked to exit only when the activity is going away; an ordinary pause
        // keeps the workload alive.
        if (isFinishing()) {
            nativeWrapper.requestExit();
        }

        glView.onPause();
    }

	/**
	 * Call this instead of finish() when the workload run is done.
	 */
	void finishWorkload() {
		// A non-null error message wins: it gives INIT_FAIL with 0 FPS. Otherwise the result holds
		// the average FPS and the fpsLog samples.
		final float averageFps = getNativeWrapper().getAverageFps();
        Log.d("WorkloadActivity finishWorkload " + workloadRun + " averageFps:" + averageFps);
		final String errorMessage = getNativeWrapper().getErrorMessage();

		final WorkloadResultImpl result;
		if (errorMessage != null) {
			result = new WorkloadResultImpl(WorkloadStatus.INIT_FAIL, errorMessage, 0.0f, null);

		}
		else {
		    result = new WorkloadResultImpl(averageFps, fpsLog);
		}
		this.workloadRun.setWorkloadResult(result);
		sendResultXmlBack();

		// resultXmlSent is already true here, so this result is not replaced with CANCEL.
		finish();
	}

	private void sendResultXmlBack() {
		if (resultXmlSent == false) {
			resultXmlSent = true;
			final Intent data = new Intent();
			SetXmlBuilder xmlBuilder = new SetXmlBuilder(workloadRun);
			String resultWorkloadSetXml = XmlUtil.documentToString(xmlBuilder.getDocument());
			data.putExtra("com.nornetec.android.WorkloadSetXml", resultWorkloadSetXml);

	        final WorkloadSettings workloadSettings = this.workloadRun.getWorkloadSettings();

	        final String writeSetXmlPath = workloadSettings.getStringSetting(WorkloadSettingId.WRITE_SET_XML_PATH);
	        // An empty setting skips the file copy. A write failure is rethrown unchecked before
	        // setResult runs.
	        if (writeSetXmlPath.length() > 0) {
	        	try {
		        	FileOutputStream fos = new FileOutputStream(new File(writeSetXmlPath));
		        	fos.write(resultWorkloadSetXml.getBytes("UTF-8"));
		        	fos.close();
	        	}
	        	catch (IOException e) {
	        		throw new RuntimeException("Failed to write to " + writeSetXmlPath, e);
	        	}
	        }
	        this.setResult(RESULT_OK, data);
		}
	}
	
    @Override
    protected void onResume() {
        Log.d("WorkloadActivity onResume");
        super.onResume();
        glView.onResume();
    }

    @Override
    protected void onStop() {
        Log.d("WorkloadActivity onStop");
    	super.onStop();
    	// The tear-down is queued on the GL thread. waitForTearDown sets exitRequested and blocks
    	// this thread until tornDown is set, so native teardown is done before stopping goes on.
    	glView.setKeepScreenOn(false);
    	glView.queueEvent(new Runnable() {
    		public void run() {
    			glView.getRenderer().tearDown();
    		}
    	});
    	glView.getRenderer().waitForTearDown();
        // A stopped workload is finished rather than left in the background, and finish() then
        // records CANCEL if no result was sent.
        if (!isFinishing()) {
            finish();
        }
    }
    
    @Override
    public void finish() {
        Log.d("WorkloadActivity finish()  " + workloadRun + " resultXmlSent:" + resultXmlSent);
    	// Covers finishes that did not come through finishWorkload, such as back navigation or
    	// onStop.
    	if (!resultXmlSent) {
    	    final WorkloadResultImpl result = new WorkloadResultImpl(WorkloadStatus.CANCEL, "", 0.0f, null);
    	    workloadRun.setWorkloadResult(result);
    		sendResultXmlBack();
    	}
    	super.finish();
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d("WorkloadActivity onUserLeaveHint");
        super.onUserLeaveHint();
        nativeWrapper.requestExit();
    }

    @Override
    protected void onDestroy() {
        setRequestedOrientation(oldOrientation);
        Log.d("WorkloadActivity onDestroy");
    	super.onDestroy();
        // Ends the whole process once the activity is destroyed.
        System.exit(0);
    }

    public IcfNativeWrapperInterface getNativeWrapper() {
    	return nativeWrapper;
    }

    private void lockOrientation()
    {
        int rotation = getWindowManager().getDefaultDisplay().getOrientation();
        // Rotation 0 or 90 maps to LANDSCAPE, and any other rotation to REVERSE_LANDSCAPE. For
        // example, ROTATION_270 gives reverse landscape.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    WorkloadSettings getSettings() {
        return workloadRun.getWorkloadSettings();
    }

    public void logFps() {
        int fpsLogInterval = 0;

        // The interval stays 0, which turns sampling off, unless isBdpKey is true.
        if (nativeWrapper.isBdpKey()) {
            fpsLogInterval = getSettings().getFpsLogInterval();
        }

        // With an interval of 30, samples are taken at frameCount 30, 60, 90 and so on. The
        // counter goes up on every call either way.
        if (fpsLogInterval > 0 && frameCount > 0 && (frameCount % fpsLogInterval == 0)) {
            final float fps = nativeWrapper.getCurrentFps();
            fpsLog.add(fps);
            Log.i("FPS: " + Float.toString(fps));
        }
        frameCount++;
    }

}
