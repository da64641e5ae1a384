/*
 * Callbacks through which the adapter and paste logic reach the hosting fragment: progress
 * display, paste completion, the hosting activity, and terminal-related accessors.
 */
package org.nortavik.unixadmin.activities;

import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public interface FileManagerInterface {

    public void openProgressBar(boolean val);

    public void setTaskStillRunning(boolean taskStillRunning);

    public void setCommandToSend(String commandToSend);

    public String getCommandToSend();

    public EditText getInputConsole();

    public ScrollView getScrollView();

    public TextView getTerminal();

    /**
     * arg[0] carries the temporary file path when toTemp is true.
     */
    public void onPostPaste(Boolean success, Boolean toTemp, String... arg);

    MainActivity getAct();
}
