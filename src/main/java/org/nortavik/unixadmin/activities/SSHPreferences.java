/*
 * Puts the SSH terminal color and highlighting settings behind premium status. For premium users,
 * a click on either color preference opens its picker, and the highlighting switch accepts
 * changes. Anyone else gets the purchase dialog instead, through the helpers of the hosting
 * PrefActivity, so this fragment must be attached to that activity.
 */
package org.nortavik.unixadmin.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import net.margaritov.preference.colorpicker.ColorPickerPreference;
import net.saik0.android.unifiedpreference.UnifiedPreferenceFragment;

import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.util.GlobalSaver;

public class SSHPreferences extends UnifiedPreferenceFragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners go on these three keys only: click listeners on the two colors, a change
        // listener on highlighting.
        findPreference("ssh_font_color").setOnPreferenceClickListener(this);
        findPreference("ssh_back_color").setOnPreferenceClickListener(this);
        findPreference("ssh_on_off_text_highlighting").setOnPreferenceChangeListener(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onPreferenceClick(Preference preference) {
        // Returns false in every branch, whether the picker or the purchase dialog was shown, so
        // the click is never reported as handled by this listener.
        if (((GlobalSaver) getActivity().getApplication()).isPremium()) {
            if (preference.getKey().equalsIgnoreCase(("ssh_font_color")) || preference.getKey().equalsIgnoreCase(("ssh_back_color"))) {
                ((ColorPickerPreference) preference).showDialog(null);
            }
        } else {
            ((PrefActivity) getActivity()).getActivityHelper().showDialogWithPurchase(R.string.give_money_header,
                    ((PrefActivity) getActivity()).getBillingHelper());
        }
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only a premium user may flip the highlighting switch. Returning false for anyone else
        // keeps the stored value unchanged, and any other key is rejected as well.
        if (((GlobalSaver) getActivity().getApplication()).isPremium() &&
                preference.getKey().equalsIgnoreCase("ssh_on_off_text_highlighting")) {
            return true;
        } else {
            if (preference.getKey().equalsIgnoreCase("ssh_on_off_text_highlighting")) {
                ((PrefActivity) getActivity()).getActivityHelper().showDialogWithPurchase(R.string.give_money_header,
                        ((PrefActivity) getActivity()).getBillingHelper());
            }
            return false;
        }
    }
}
