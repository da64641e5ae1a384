/*
 * Links the activity to the in-app billing client and keeps the ad banner in step with the premium
 * flag held by the application object. prepareBillingForGp must run before any other method, since
 * each one uses mHelper. It creates the client, hands it to ActivityHelper and reads the owned
 * items, and onActivityResume repeats that read. Purchase results come back through
 * handleActivityResult, and destroy releases the client.
 */
package org.nortavik.unixadmin.billing.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.util.ActivityHelper;
import org.nortavik.unixadmin.util.GlobalSaver;

/**
 * Purchases through the store's billing client: an owned "proversion" makes the app premium and
 * hides the ads; donations ("one_dollar", "three_dollar", "five_dollar") change nothing else.
 */
public class BillingHelper {

    private static final String PREMIUM_SKU = "proversion";

    private final Activity activity;
    private final ActivityHelper activityHelper;
    private IabHelper mHelper;

    public BillingHelper(Activity activity, ActivityHelper activityHelper) {
        this.activity = activity;
        this.activityHelper = activityHelper;
    }

    public void prepareBillingForGp() {
        mHelper = new IabHelper(activity);
        activityHelper.setmHelper(mHelper);
        readOwnedItems();
    }

    public void onActivityResume() {
        readOwnedItems();
    }

    private void readOwnedItems() {
        GlobalSaver app = (GlobalSaver) activity.getApplication();
        // This only raises the flag; a query without the item leaves an earlier true in place.
        if (mHelper.queryOwnedSkus().contains(PREMIUM_SKU)) {
            app.setPremium(true);
        }
        // Ads follow the stored flag rather than the query, so premium set elsewhere also hides
        // them.
        if (app.isPremium()) {
            activityHelper.hideAd();
        } else {
            activityHelper.showAd();
        }
    }

    public void upgradeToPremiumOrDonate(String sku) {
        mHelper.launchPurchaseFlow(activity, sku, ActivityHelper.RC_REQUEST, new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(boolean success, String sku, String message) {
                // Any failed purchase, premium or donation, gets a toast; a successful donation
                // changes nothing.
                if (!success) {
                    Toast.makeText(activity, activity.getString(R.string.purchase_failed) + "; " + message,
                            Toast.LENGTH_LONG).show();
                } else if (PREMIUM_SKU.equals(sku)) {
                    ((GlobalSaver) activity.getApplication()).setPremium(true);
                    activityHelper.hideAd();
                }
            }
        });
    }

    /**
     * True when the billing client took the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void destroy() {
        mHelper.dispose();
    }
}
