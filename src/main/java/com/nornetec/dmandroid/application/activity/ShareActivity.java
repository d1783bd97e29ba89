/*
 * Declares an activity whose creation only runs the base setup, with no layout.
 */
package com.nornetec.dmandroid.application.activity;

import android.app.Activity;
import android.os.Bundle;

public class ShareActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
