/*
 * Runs benchmark workloads for the DM_ANDROID product through an interactive screen built on the
 * shared run activity base class. Workload activity and native wrapper classes are looked up per
 * workload type in DmAndroidConstants, with wrappers created by reflection. It shows the final
 * error dialog, finishes on the back key, and opens and closes usage tracking sessions in onStart
 * and onStop when the license enables online tracking.
 */
package com.nornetec.dmandroid.application.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;
import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.booga.workload.BaseBenchmarkRunActivity;
import com.nornetec.dmandroid.application.DmAndroidConstants;
import com.nornetec.dmandroid.application.R;

public class DmUiBenchmarkRunActivity extends BaseBenchmarkRunActivity {

	private static final String TAG = DmUiBenchmarkRunActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.workload_runner);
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
	protected boolean isShowFinalErrorDialog() {
		return true;
	}

	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// On back, finish is called first and the key event is still passed on to the base class
		// afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			
			Log.d(TAG, "KEYCODE_BACK");
			finish();
			
		}
		
		return super.onKeyDown(keyCode, event);
		
	}	

	
	@Override
	protected Class<? extends Activity> getWorkloadActivityClass(Workload workload) {
		return DmAndroidConstants.getWorkloadActivity(workload.getType());
	}

	@Override
	protected NativeWrapperInterface getNativeWrapper(Workload workload) {
		@SuppressWarnings("unchecked")
		Class<? extends NativeWrapperInterface> wrapperClass = DmAndroidConstants.getNativeWrapperInterface(workload.getType());

		NativeWrapperInterface wrapper = null;
		try {
			// Reflection needs a constructor taking an Activity; any failure is logged and leaves
			// the result null.
			wrapper = wrapperClass.getDeclaredConstructor(Activity.class).newInstance(this);
		} catch (Exception e) {
			log.error("could create wrapper class for workload {}", workload.toString());
		}
		return wrapper;
	}

	@Override
	protected int getIconId() {
		return R.drawable.icon;
	}


	@Override
	public boolean isWorkloadCleanedUp() {
		// A fresh wrapper is created on each call, and whether its file lock can be taken decides
		// if the workload counts as cleaned up.
		Workload workload = getCurrentWorkload();
		NativeWrapperInterface nativeWrapper = getNativeWrapper(workload);
		log.debug("isWorkloadCleanedUp");
		return nativeWrapper.tryFileLock();
	}

	@Override
	protected Product getProduct() {
		return Product.DM_ANDROID;
	}		
}
