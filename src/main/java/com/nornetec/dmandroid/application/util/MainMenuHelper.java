/*
 * Handles the menu items shared by the app's activities and tells the caller whether the item was
 * one of them.
 */
package com.nornetec.dmandroid.application.util;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.activity.HelpActivity;
import com.nornetec.dmandroid.application.activity.MainActivity;
import com.nornetec.dmandroid.application.activity.SettingsActivity;

public class MainMenuHelper {
	
	/**
	 * Returns false only for ids it does not know, so the caller can pass them on to the default
	 * handling. Home on the main activity just shows its first page instead of starting it again.
	 */
	public static boolean handleMenuItemSelection(final MenuItem item, final Activity activity)
	{
		boolean itemHandled = true;
    	switch(item.getItemId())
    	{
    	case android.R.id.home:
    		if(activity instanceof MainActivity)
    		{
    			// set first page and tab
    			((MainActivity)activity).setCurrentPage(0);
    		}
    		else
    		{
    			// create new activity using intent, and clear current activity
    			startMainActivity(activity);
    		}
    		break;
    	case R.id.menuSettings:
			Intent intent = new Intent(activity, SettingsActivity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
    		break;
    	case R.id.menuHelp:
			Intent intentHelp = new Intent(activity, HelpActivity.class);
    		intentHelp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		activity.startActivity(intentHelp);
    		
    		break;
    	default:
    		itemHandled = false;
    		break;
    	}
    	return itemHandled;
	}
	
	private static void startMainActivity(final Activity activity)
	{
		// create new activity using intent, and clear current activity
		Intent intent = new Intent(activity, MainActivity.class);
    	// With CLEAR_TOP, a main activity already in the task is brought forward and the
    	// activities above it are closed.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	activity.startActivity(intent);
	}

}
