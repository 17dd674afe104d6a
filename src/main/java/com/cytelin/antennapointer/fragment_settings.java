/*
 * Shows the preference screen built from the settings XML resource, with the activity title set to
 * the app name.
 */
package com.cytelin.antennapointer;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class fragment_settings extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(getString(R.string.app_name));
        addPreferencesFromResource(R.xml.settings);

    }
}
