/*
 * Covers the results screen started with a title, a result JSON string and a page name. The test
 * checks which raw HTML page the details fragment loads, which values the activity exposes to that
 * page, that sharing goes out through a chooser, and that the help menu item starts the help
 * screen.
 */
package com.nornetec.dmandroid.application.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.nornetec.booga.application.fragment.DetailsWebViewFragment;
import com.nornetec.dmandroid.application.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application replaces the manifest's one here, so the screen is built without the
 * benchmark application's start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResultsActivityTest {

    /**
     * Started with a result and its page, the screen shows the page and hands the page the
     * result; sharing sends it as text, and the menu goes through the main menu.
     */
    @Test
    public void showsThePageWithTheResultItWasStartedWith() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class)
                .putExtra("title", "Score details")
                .putExtra("result", "{\"overallScore\":5000}")
                .putExtra("file", "view_scoredetails");
        ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();

        DetailsWebViewFragment page = (DetailsWebViewFragment) activity.getFragmentManager()
                .findFragmentById(R.id.devicelistdetailsview);
        assertEquals("file:///android_res/raw/view_scoredetails.html", shadowOf(page.getWebView()).getLastLoadedUrl());
        assertEquals("{\"overallScore\":5000}", activity.getScoreDetails());
        // No device extra is given, so getMyDevice answers an empty string rather than null.
        assertEquals("", activity.getMyDevice());

        activity.shareResult("My score 5000");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent is wrapped in a chooser. The SEND intent carrying the text is read back
        // out of the chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("My score 5000", send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menuHelp);
        // Help is reached through the shared menu handling, which starts HelpActivity rather than
        // handling the item locally.
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
