/*
 * Switches the action bar and the fragments' option menus as the sliding pane opens and closes.
 * Closing enables the home/up button and hands the menu from the connection list to the terminal
 * fragment, or to the file manager fragment if there is no terminal. Opening reverses this.
 * Fragments are looked up by tag on every call, so whichever are attached at that moment are
 * affected.
 */
package org.nortavik.unixadmin;

import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;

public class PaneListener implements SlidingPaneLayout.PanelSlideListener {

    private String TAG = "PaneListener";
    private ActionBarActivity activity;

    public PaneListener(ActionBarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPanelClosed(View view) {
        Log.d(TAG, "Panel closed");
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        // The connection list's menu is turned off only when no "noActiveConnections" fragment is
        // present.
        if (activity.getSupportFragmentManager().findFragmentByTag("noActiveConnections") == null) {
            activity.getSupportFragmentManager().
                    findFragmentById(R.id.connection_list).setHasOptionsMenu(false);
        }
        // The terminal fragment takes precedence; the file manager fragment's menu changes only
        // when no terminal fragment is found.
        if (activity.getSupportFragmentManager().findFragmentByTag("terminalFragmentTag") != null) {
            activity.getSupportFragmentManager().findFragmentByTag("terminalFragmentTag")
                    .setHasOptionsMenu(true);
        } else if (activity.getSupportFragmentManager().findFragmentByTag("fmFragmentTag") != null) {
            activity.getSupportFragmentManager().findFragmentByTag("fmFragmentTag")
                    .setHasOptionsMenu(true);
        }
    }
    @Override
    public void onPanelOpened(View view){
        Log.d(TAG, "Panel opened");
        activity.getSupportActionBar().setHomeButtonEnabled(false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getSupportFragmentManager().
                findFragmentById(R.id.connection_list).setHasOptionsMenu(true);
        if (activity.getSupportFragmentManager().findFragmentByTag("terminalFragmentTag") != null) {
            activity.getSupportFragmentManager().findFragmentByTag("terminalFragmentTag").
                    setHasOptionsMenu(false);
        } else if (activity.getSupportFragmentManager().findFragmentByTag("fmFragmentTag") != null) {
            activity.getSupportFragmentManager().findFragmentByTag("fmFragmentTag")
                    .setHasOptionsMenu(false);
        }
    }
    @Override
    public void onPanelSlide(View view, float v){
        // Sliding is only logged; menus change once the pane settles open or closed.
        Log.d(TAG, "Panel sliding");
    }
}
