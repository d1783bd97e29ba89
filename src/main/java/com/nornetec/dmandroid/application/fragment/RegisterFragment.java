/*
 * Lets the user enter a license key and register it, either with the button or with the keyboard's
 * done or enter action. Both paths call register. It passes the typed text to the license service
 * and shows a toast with the outcome. For a valid key it also puts the key string from the
 * returned state into the field.
 */
package com.nornetec.dmandroid.application.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.model.licensekey.LicenseKeyState;
import com.nornetec.dmandroid.application.service.LicenseKeyService;
import com.nornetec.dmandroid.application.service.LicenseKeyServiceImpl;

public class RegisterFragment extends Fragment {

    private Button registerButton;
    private EditText keyField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.register_activity, container, false);

        registerButton = (Button) view.findViewById(R.id.register_view_register_button);
        keyField = (EditText) view.findViewById(R.id.register_view_key_field);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register(v);
            }
        });
        keyField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // IME_NULL covers the enter key from a hardware keyboard. Other actions are left
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    register(v);
                    handled = true;
                }
                return handled;
            }
        });
        return view;
    }


    /**
     * Returns true only for a valid key. It returns false if the view has not been built yet and
     * keyField is still null. The view argument is not used.
     */
    public boolean register(View view) {
        boolean success = false;

        if (keyField != null) {
            String keyString = keyField.getText().toString();

            LicenseKeyService licenseKeyService;

            // Gets the service through getInstance on the hosting activity, not through injection.
            licenseKeyService = LicenseKeyServiceImpl.getInstance(getActivity());

            LicenseKeyState state = licenseKeyService.register(keyString);
            if (state.isValid()) {
                handleValidKey(state);
                success = true;
            } else {
                handleInvalidKey(state);
            }
        }

        return success;
    }

    private void handleInvalidKey(LicenseKeyState state) {
        Toast.makeText(getView().getContext(), "Invalid key!", Toast.LENGTH_SHORT).show();
    }

    private void handleValidKey(LicenseKeyState state) {
        Toast.makeText(getView().getContext(), "Key is valid!", Toast.LENGTH_SHORT).show();
        // Replaces the typed text with the key string held by the returned state.
        keyField.setText(state.getKey().getKeyString());
    }
}
