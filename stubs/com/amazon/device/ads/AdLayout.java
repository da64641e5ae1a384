/*
 * Stand-in for the Amazon ad banner: an empty view; no ad is fetched.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdLayout extends View {

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean loadAd(AdTargetingOptions options) {
        return false;
    }

    public void destroy() {
    }
}
