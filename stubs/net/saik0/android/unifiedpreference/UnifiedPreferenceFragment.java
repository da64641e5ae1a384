/*
 * Small replacement for the UnifiedPreference library (not served by a registry), written from its
 * callers: loads the preference screen named by its header's "resource" extra (an xml resource).
 */
package net.saik0.android.unifiedpreference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class UnifiedPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String resource = getArguments().getString("resource");
        addPreferencesFromResource(getResources().getIdentifier(resource, "xml",
                getActivity().getPackageName()));
    }
}
