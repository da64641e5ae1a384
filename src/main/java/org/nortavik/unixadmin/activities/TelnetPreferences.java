/*
 * Applies the same premium gate as the SSH settings to the Telnet color and highlighting
 * preferences, with the purchase dialog raised through the hosting PrefActivity's helpers.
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

public class TelnetPreferences extends UnifiedPreferenceFragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findPreference("telnet_font_color").setOnPreferenceClickListener(this);
        findPreference("telnet_back_color").setOnPreferenceClickListener(this);
        // Only the highlighting switch gets the change listener; the two color keys get click
        // listeners.
        findPreference("telnet_on_off_text_highlighting").setOnPreferenceChangeListener(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onPreferenceClick(Preference preference) {
        // Unlike the SSH version, the result depends on status. Premium users get false, after the
        // picker opens for a color key; others get true after the purchase dialog, which marks the
        // click as handled.
        if (((GlobalSaver) getActivity().getApplication()).isPremium()) {
            if (preference.getKey().equalsIgnoreCase(("telnet_font_color")) || preference.getKey().equalsIgnoreCase(("telnet_back_color"))) {
                ((ColorPickerPreference) preference).showDialog(null);
            }
            return false;
        } else {
            ((PrefActivity) getActivity()).getActivityHelper().showDialogWithPurchase(R.string.give_money_header,
                    ((PrefActivity) getActivity()).getBillingHelper());
            return true;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The highlighting change is accepted only for premium users. Others see the purchase
        // dialog, and returning false keeps the stored value as it was.
        if (((GlobalSaver) getActivity().getApplication()).isPremium() &&
                preference.getKey().equalsIgnoreCase("telnet_on_off_text_highlighting")) {
            return true;
        } else {
            if (preference.getKey().equalsIgnoreCase("telnet_on_off_text_highlighting")) {
                ((PrefActivity) getActivity()).getActivityHelper().showDialogWithPurchase(R.string.give_money_header,
                        ((PrefActivity) getActivity()).getBillingHelper());
            }
            return false;
        }
    }
}
