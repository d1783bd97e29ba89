/*
 * Chooses the action bar's navigation mode from the default display's pixel width on each call.
 */
package com.nornetec.booga.util;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Display;

public class MenuUtil {
	
	/**
	 * The main screen passes 0 as the last argument; nothing in the code gives it a use, so the
	 * layout follows the display width alone.
	 */
	public static void updateActionBarLayout(Activity activity, ActionBar actionBar, int unused){
		// Display.getWidth follows the current orientation, so calling again after a rotation can
		// switch the mode.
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
