package com.nornetec.dmandroid.application.util;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Display;

public class MenuUtils {
	
	public static void updateActionBarLayout(Activity activity, ActionBar actionBar){
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Displays up to 720 pixels wide use a dropdown list instead of tabs.
		if(display.getWidth() < 721){
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		}
		else{
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
	}
}
