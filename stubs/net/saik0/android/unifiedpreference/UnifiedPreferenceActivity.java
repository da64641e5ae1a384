/*
 * Small replacement for the UnifiedPreference library (not served by a registry), written from its
 * callers: a PreferenceActivity whose headers come from the resource given to setHeaderRes.
 */
package net.saik0.android.unifiedpreference;

import android.preference.PreferenceActivity;

import java.util.List;

public class UnifiedPreferenceActivity extends PreferenceActivity {
    private int headerRes;

    public void setHeaderRes(int headerRes) {
        this.headerRes = headerRes;
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(headerRes, target);
    }
}
