package com.nornetec.dmandroid.application.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.dmandroid.application.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OlderSettingsFragmentsTest {

    /** Opens the fragment in a host activity as the settings screen swaps its pages in. */
    private static View open(Fragment fragment) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    @Test
    public void registerPageTakesAKeyThatStaysUnverified() {
        RegisterFragment register = new RegisterFragment();
        View page = open(register);
        ((EditText) page.findViewById(R.id.register_view_key_field)).setText("PROD-TYPE-AAAAA-BBBBB-CCCC-D-EEEEE");
        page.findViewById(R.id.register_view_register_button).performClick();

        // the key goes to the licence of the process, which verifies none: the page says so
        assertEquals("PROD-TYPE-AAAAA-BBBBB-CCCC-D-EEEEE",
                LicenseManagerFactory.getLicenseManager().getLicenseInfo().getLicenseKey().getKey());
        assertEquals("Invalid key!", ShadowToast.getTextOfLatestToast());
        assertFalse(register.register(page));
    }
}
