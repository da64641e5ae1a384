/*
 * Single callback run by the progress dialog's cancel button.
 */
package org.nortavik.unixadmin.util;

public interface Cancelable {
    void cancel();
}
