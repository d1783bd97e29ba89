/*
 * Inflates the help layout and has the web view fragment declared in it load the local page
 * view_help.
 */
package com.nornetec.dmandroid.application.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.nornetec.booga.application.fragment.BaseWebViewFragment;
import com.nornetec.dmandroid.application.R;

/**
 * Activity that shows the help page.
 */
public class HelpActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        // setContentView has already created the layout's fragments, so the lookup finds it here.
        // The cast fails if helpview holds another fragment type.
        BaseWebViewFragment help = (BaseWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.helpview);
        help.loadLocalFile("view_help");
    }
}
