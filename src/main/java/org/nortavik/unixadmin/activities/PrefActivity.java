/*
 * Shows the app's settings as preference headers loaded from R.xml.preferences. It owns an
 * ActivityHelper and a BillingHelper, built in onCreate and exposed through getters, so the SSH
 * and Telnet preference fragments can raise the purchase dialog through this activity. Home in the
 * action bar acts as Back. The nested fragment classes only defer to UnifiedPreferenceFragment's
 * onCreate.
 */
package org.nortavik.unixadmin.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

import net.saik0.android.unifiedpreference.UnifiedPreferenceActivity;
import net.saik0.android.unifiedpreference.UnifiedPreferenceFragment;

import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.billing.util.BillingHelper;
import org.nortavik.unixadmin.util.ActivityHelper;
import org.nortavik.unixadmin.util.VersionHelper;

public class PrefActivity extends UnifiedPreferenceActivity {
    private ActivityHelper activityHelper;
    private BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The header resource is handed to the base class before its onCreate runs; onBuildHeaders
        // loads the same resource again.
        setHeaderRes(R.xml.preferences);
        super.onCreate(savedInstanceState);
        activityHelper = new ActivityHelper(this);
        // Built here so getBillingHelper gives the preference fragments a ready helper; onResume
        // passes each resume on to it.
        billingHelper = new BillingHelper(this, activityHelper);
        billingHelper.prepareBillingForGp();
        // The action bar is set up only when VersionHelper.isMoreThen14() is true, which matches
        // the API 14 target on initActionBar.
        if (VersionHelper.isMoreThen14()) {
            initActionBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        billingHelper.onActivityResume();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initActionBar() {
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.preferences, target);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                super.onBackPressed();
                handled = true;
                break;
            default:
                // Items other than home go to the base class, which decides whether they are
                // handled.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean isValidFragment(String fragmentName) {
        return true;
    }

    public ActivityHelper getActivityHelper() {
        return activityHelper;
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

    /**
     * Adds nothing to the base fragment; the same holds for the four classes below.
     */
    public static class GeneralPreferences extends UnifiedPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }

    public static class FtpPreferences extends UnifiedPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }

    public static class WebdavPreferences extends UnifiedPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }

    public static class FtpsPreferences extends UnifiedPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }

    public static class SftpPreferences extends UnifiedPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }

}
