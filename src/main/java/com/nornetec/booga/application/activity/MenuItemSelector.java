package com.nornetec.booga.application.activity;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the options menu items of a screen.
 */
public interface MenuItemSelector {

    /**
     * @return true if the item was handled, false to let the caller handle it
     */
    boolean handleMenuItemSelection(MenuItem item, Activity activity);
}
