/*
 * Inflates the about layout and fills its GUI and Ice Storm version labels with strings from the
 * hosting activity.
 */
package com.nornetec.dmandroid.application.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.activity.SettingsActivity;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.about, container, false);
        // The cast requires the host to be a SettingsActivity; any other host throws
        // ClassCastException.
        SettingsActivity settingsActivity = (SettingsActivity) getActivity();
        TextView guiVersion = (TextView) view.findViewById(R.id.GuiVersionText);
        TextView iceStormVersionText = (TextView) view.findViewById(R.id.IceStormVersionText);
        String uiVersion = settingsActivity.getUiVersion();
        String iceStormVersion = settingsActivity.getIceStormVersion();
        guiVersion.setText("GUI Version " + uiVersion);
        iceStormVersionText.setText("Ice Storm version " + iceStormVersion);
        return view;
    }
}
