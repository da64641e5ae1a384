/*
 * Small replacement for the UnifiedPreference library (not served by a registry), written from its
 * callers: a PreferenceActivity told its header resource; PrefActivity builds the headers from it.
 */
package net.saik0.android.unifiedpreference;

import android.preference.PreferenceActivity;

public class UnifiedPreferenceActivity extends PreferenceActivity {

    public void setHeaderRes(int headerRes) {
    }
}
