/*
 * Receives five strings through the launching intent, saves them to this activity's private
 * preferences, and reads them back on every start, so the getters reached from the page return the
 * last saved values. The call order matters. onCreate saves the strings and sets the layout.
 * onStart reloads them and asks the details fragment to load the stored file. Only then does the
 * page read the values or call the share and report methods, each of which opens a system chooser.
 */
package com.nornetec.booga.application.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import com.nornetec.booga.application.fragment.DetailsWebViewFragment;
import com.nornetec.booga.util.MenuUtil;

/**
 * Shows a details page in a web view fragment along with the device and result strings it was
 * launched with. It also offers plain-text sharing and a device report by email. A subclass gives
 * the layout holding the DetailsWebViewFragment, the fragment's id and the menu handling.
 */
public abstract class DetailsDialogActivity extends Activity implements MenuItemSelector {
	private static final String TAG = "DetailsDialog";
	/**
	 * Each key names both the intent extra and the preference entry holding the same value, so the
	 * two sides must stay in step.
	 */
	static final String MY_DEVICE = "mydevice";
	static final String RESULT = "result";
	static final String SELECTED_DEVICE = "selecteddevice";
	static final String DEVICE_LIST = "devicelist";
	static final String FILE = "file";
	
	private String mydevice;
	private String result;
	private String selecteddevice;
	private String devicelist;
    private String file;
	
    
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Builds no menu items. It only sets up the action bar, with the title read from the
        // "title" extra, so an intent without extras fails here. Returning true keeps the menu
        // shown.
        MenuUtil.updateActionBarLayout(this, getActionBar(), 0);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getIntent().getExtras().getString("title"));
		return true;
	}  
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home (up) button acts like the back key. Every other item goes to
		// handleMenuItemSelection, and its result is returned as the handled flag.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Go Back in details
			onBackPressed();
			return true;
		default:
			return handleMenuItemSelection(item, this);
		}
	}
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    mydevice = getIntent().getExtras().getString(MY_DEVICE);
	    result = getIntent().getExtras().getString(RESULT);
	    selecteddevice = getIntent().getExtras().getString(SELECTED_DEVICE);
	    devicelist = getIntent().getExtras().getString(DEVICE_LIST);
	    file = getIntent().getExtras().getString(FILE);
	    
		// onStart reads these values from preferences, not from the intent, so they must be
		// written first. commit writes synchronously, so the values are stored before onStart
		// runs.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(MY_DEVICE, mydevice);
		editor.putString(RESULT, result);
		editor.putString(SELECTED_DEVICE, selecteddevice);
		editor.putString(DEVICE_LIST, devicelist);
		editor.putString(FILE, file);
        editor.commit();
        
        // The layout must contain the fragment that onStart finds by getDeviceListDetailsViewId.
        setContentView(getDeviceListDetailsLayoutId());
	}

	/**
	 * Must return a layout that holds a DetailsWebViewFragment under the id from
	 * getDeviceListDetailsViewId.
	 */
	public abstract int getDeviceListDetailsLayoutId();

	/**
	 * Both onStart and onConfigurationChanged cast the fragment with this id to
	 * DetailsWebViewFragment.
	 */
	public abstract int getDeviceListDetailsViewId();
	
	@Override
	public void onStart() {
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		// A missing key reads as "". Putting a null string into the editor removes the key, so an
		// extra absent from the intent ends up as "" here.
		mydevice=sharedPref.getString(MY_DEVICE, "");
		result=sharedPref.getString(RESULT, "");
		selecteddevice=sharedPref.getString(SELECTED_DEVICE, "");
		devicelist=sharedPref.getString(DEVICE_LIST, "");
		file=sharedPref.getString(FILE, "");
		super.onStart();
		
		// Looked up after super.onStart. The stored file string is handed to the fragment to load.
		DetailsWebViewFragment fragment = (DetailsWebViewFragment) this
				.getFragmentManager().findFragmentById(getDeviceListDetailsViewId());
		fragment.loadLocalFile(file);
	}
	
	/**
	 * Returns the value reloaded in the last onStart.
	 */
	@JavascriptInterface
	public String getMyDevice() {
		return mydevice;
	}
	
	@JavascriptInterface
	public String getScoreDetails() {
		return result;
	}
	
	@JavascriptInterface
	public String getSelectedDevice() {
		return selecteddevice;
	}
	
	@JavascriptInterface
	public String getDeviceList() {
		return devicelist;
	}
	
	@JavascriptInterface
	public void shareResult(String details) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, details);
		startActivity(Intent.createChooser(sharingIntent,
				"Share and compare your 3DMark result with friends."));
	}

	@JavascriptInterface
	public void reportDevice(String device) {
		String address = "devicereport@vendor.example";
		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to mail apps. EXTRA_EMAIL takes an array of
		// recipients.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		i.putExtra(Intent.EXTRA_SUBJECT,
				"3DMark Android missing device report : " + device);
		i.putExtra(Intent.EXTRA_TEXT, "This device needs to be mapped: "
				+ device);
		startActivity(Intent.createChooser(i, "Select email application."));
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
		// Redraws the web view's drawable state and lays out the action bar again for the new
		// configuration.
		DetailsWebViewFragment fragment = (DetailsWebViewFragment) this
				.getFragmentManager().findFragmentById(
						getDeviceListDetailsViewId());
		fragment.getWebView().refreshDrawableState();
        MenuUtil.updateActionBarLayout(this, getActionBar(), 0);
	}

}
