/*
 * Stand-in for the Google full-screen ad: it never becomes ready, so nothing is shown.
 */
package com.google.ads;

import android.app.Activity;

public class InterstitialAd {

    public InterstitialAd(Activity activity, String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}
