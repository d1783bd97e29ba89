/*
 * Runs workloads through the base runner and checks each returned result first. A canceled or
 * empty return, or a result carrying an error message, shows a dialog that closes the activity. A
 * good result has its average FPS parsed from XML and its time since the last checkpoint measured.
 * Both values go to FlurryService before the base class handles the result.
 */
package com.nornetec.dmandroid.application.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.service.FlurryService;
import com.nornetec.dmandroid.workload.model.WorkloadEnum;
import com.nornetec.dmandroid.workload.model.WorkloadResultImpl;
import com.nornetec.dmandroid.workload.workload.BundleKeys;
import com.nornetec.dmandroid.workload.workload.WorkloadRunnerActivity;

import java.util.concurrent.atomic.AtomicLong;

public class CustomWorkloadRunnerActivity extends WorkloadRunnerActivity {

    private static final String TAG = "CustomWorkloadRunnerActivity";
    /**
     * Checkpoint time in milliseconds, set at creation and after each good result. If it was set
     * at 1000 and a result comes at 6000, the reported time is 5000.
     */
    private AtomicLong previousTime = new AtomicLong();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workload_runner);
        previousTime.set(System.currentTimeMillis());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, TAG + " resultcode: " +  resultCode + ", intent: " + data);

        // Also checks for null data, so the error-message reads below never run on a null intent.
        if (resultCode == Activity.RESULT_CANCELED || data == null) {

            showErrorDialogAndFinishActivity("Workload run was canceled. Either the user exited the benchmark or the device is incompatible");
        } else {
            if (isError(data)) {
                showErrorDialogAndFinishActivity(getErrorMessage(data));
            } else {

                WorkloadResultImpl result = new WorkloadResultImpl(
                        data.getStringExtra(BundleKeys.RESULT_XML_KEY));

                float fps = result.getAverageFps();
                long time = System.currentTimeMillis() - previousTime.get();

                // The workload name comes from mapping the request code to a WorkloadEnum and
                // naming it with the current test's preset.
                FlurryService.getInstance(this).workloadCompleted(
                        this,
                        WorkloadEnum.getByWorkloadNumber(requestCode).getName(super.getBenchmarkRunContext().getBenchmarkTest().getPreset()),
                        fps,
                        time
                );
                // The checkpoint is reset before the base class handles the result, so the next
                // interval starts now.
                previousTime.set(System.currentTimeMillis());
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void showErrorDialogAndFinishActivity(String errorMessage) {
        Log.d(TAG, "incoming error message: " + errorMessage);
        // Cannot be canceled, so only the OK button closes it, and that also finishes the
        // activity.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("3DMark error running workload");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CustomWorkloadRunnerActivity.this.finish();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();

    }

    /**
     * Any error extra that is present counts as an error, even an empty one.
     */
    private boolean isError(Intent data) {
        return getErrorMessage(data) != null;
    }

    private String getErrorMessage(Intent data) {
        return data

                .getStringExtra(BundleKeys.RESULT_ERROR_MESSAGE);
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity but still passes the key to the base handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
