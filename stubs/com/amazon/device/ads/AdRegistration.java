/*
 * Stand-in for the Amazon ad registration; the settings are ignored.
 */
package com.amazon.device.ads;

public class AdRegistration {

    public static void setAppKey(String appKey) {
    }

    public static void enableTesting(boolean enable) {
    }

    public static void enableLogging(boolean enable) {
    }
}
