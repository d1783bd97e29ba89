/*
 * Runs benchmark workloads for the DM_ANDROID product in automation, on top of the shared run
 * activity base class. It names the data package to install, supplies status strings, and resolves
 * per-workload activity and native wrapper classes through DmAndroidConstants. Closing is
 * deferred: finish only registers the activity as a scanning listener, and the scanningFinished
 * callback performs the real finish. Tracking sessions open and close in onStart and onStop when
 * the license enables online tracking.
 */
package com.nornetec.dmandroid.application.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.license.model.LicenseOption;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;
import com.nornetec.booga.services.ScannerListener;
import com.nornetec.booga.workload.BaseBenchmarkRunActivity;
import com.nornetec.dmandroid.application.DmAndroidConstants;
import com.nornetec.dmandroid.application.R;

public class DmAutomationBenchmarkRunActivity extends BaseBenchmarkRunActivity implements ScannerListener {

	private static final String TAG = DmAutomationBenchmarkRunActivity.class.getSimpleName();
	private ProgressDialog dialog = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Assigned before super.onCreate so the inherited field already holds the package name
	    // while the base class sets itself up.
	    dlcToInstallInAutomation = "ss-android-data";
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.workload_runner);
	}

	@Override
	public void setActionBarVisibility(boolean visible) {
	}

	@Override
	public void setHistoryKey(String key) {
	}

	@Override
	protected boolean isShowFinalErrorDialog() {
		return false;
	}

    @Override
    public boolean isWorkloadCleanedUp() {
    	// A new wrapper is built for the current workload on every call, and whether its file lock
    	// can be taken decides if the workload counts as cleaned up.
    	Workload workload = getCurrentWorkload();
    	NativeWrapperInterface nativeWrapper =  getNativeWrapper(workload);
    	return nativeWrapper.tryFileLock();
    }


    @Override
    public String getAutomationInstallationString() {
        return getResources().getString(R.string.automation_dlc_install_progress);
    }

    @Override
    public String getBatteryWaitString() {
        return "Battery charge level too low";
    }

    @Override
    public String getChargingWaitString() {
        return "Unplug charger to start the test";
    }

    @Override
    public boolean licenseOkToInstallDlc() {
        // Automatic package installation depends on the license granting the
        // AUTOMATION_INSTALL_ALLOWED option.
        return LicenseManagerFactory.getLicenseManager().getLicenseInfo().isOptionAllowed(LicenseOption.AUTOMATION_INSTALL_ALLOWED);
    }

	@Override
	public NativeWrapperInterface getNativeWrapper(Workload workload) {
		@SuppressWarnings("unchecked")
		Class<? extends NativeWrapperInterface> wrapperClass = DmAndroidConstants.getNativeWrapperInterface(workload.getType());
		NativeWrapperInterface wrapper = null;
		try {
			// Wrapper classes are instantiated reflectively through a constructor taking an
			// Activity; if lookup or construction throws, the error is logged and null is
			// returned.
			wrapper = wrapperClass.getDeclaredConstructor(Activity.class).newInstance(this);
		} catch (Exception e) {
			log.error("could create wrapper class for workload {}", workload.toString());
		}
		return wrapper;
	}
	

	@Override
	protected Class<? extends Activity> getWorkloadActivityClass(Workload workload) {
		return DmAndroidConstants.getWorkloadActivity(workload.getType());
	}

	@Override
	protected void onStart()
	{
	    super.onStart();
	    if (LicenseManagerFactory.getLicenseManager().getLicenseInfo().isEnableOnlineTracking()) {
	        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    }
	}

	@Override
	protected void onStop()
	{
	    super.onStop();
	    
        if (LicenseManagerFactory.getLicenseManager().getLicenseInfo().isEnableOnlineTracking()) {
            FlurryAgent.onEndSession(this);
        }
	}

	@Override
	public void finish() {
		// the activity is finished only once the result scanner reports it is done
		BenchmarkResultStorageUtil.addScanningListener(this);
	}

	/**
	 * Called back by the result scanner; delegating to the base finish here completes the close
	 * that finish only set up.
	 */
	@Override
	public void scanningFinished() {
		super.finish();		
	}
	
	@Override
	protected Product getProduct() {
		return Product.DM_ANDROID;
	}		
}
