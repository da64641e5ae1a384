/*
 * Stand-in for Amazon ad targeting options; it carries nothing.
 */
package com.amazon.device.ads;

public class AdTargetingOptions {
}
