/*
 * Stand-in for the store's in-app billing client (not a registry package; the store service is not
 * rebuilt here). It answers unpaid: nothing is owned and every purchase fails.
 */
package org.nortavik.unixadmin.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

public class IabHelper {

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(boolean success, String sku, String message);
    }

    public IabHelper(Context context) {
    }

    public List<String> queryOwnedSkus() {
        return Collections.emptyList();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener) {
        listener.onPurchaseFinished(false, sku, "Billing service unavailable on this device");
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
