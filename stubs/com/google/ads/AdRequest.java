/*
 * Stand-in for a Google ad request; it carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
