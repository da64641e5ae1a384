/*
 * Lets a running terminal task be rebound to another TerminalFragment.
 */
package org.nortavik.unixadmin.util;

import org.nortavik.unixadmin.activities.TerminalFragment;

public interface TerminalTask {


    public void setTermFragment(TerminalFragment termFragment);
}
