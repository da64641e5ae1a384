/*
 * Stand-in for the BugSense crash-report service: reports are only written to the log.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
    private static final String TAG = "BugSenseHandler";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "crash reports are logged locally");
    }

    public static void sendExceptionMessage(String key, String value, Exception e) {
        Log.e(TAG, key + ": " + value, e);
    }

    public static void sendException(Exception e) {
        Log.e(TAG, "", e);
    }
}
