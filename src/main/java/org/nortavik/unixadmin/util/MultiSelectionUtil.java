/*
 * Ties a ListView's checked rows to a support action mode. attachMultiSelectionController builds a
 * Controller, which installs itself as the list's long-click listener. Each long press, or a
 * direct itemSelection call, switches the list to multiple choice and starts the mode if none is
 * running, then asks the listener to toggle the row. Mode callbacks are forwarded to the listener.
 * When the mode is destroyed, the controller clears the choices and returns the list to no-choice
 * mode, so the next selection starts a fresh mode.
 */
package org.nortavik.unixadmin.util;

import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Multi-select for a ListView through the support action mode: a long press or itemSelection
 * starts the mode and toggles a row; the mode ends when no row is left checked.
 */
public class MultiSelectionUtil {

    /**
     * The controller never checks rows itself: this callback must set the ListView's checked state
     * to the value it is given.
     */
    public interface MultiChoiceModeListener extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    public static Controller attachMultiSelectionController(ListView listView, ActionBarActivity activity,
                                                            MultiChoiceModeListener listener) {
        return new Controller(listView, activity, listener);
    }

    public static class Controller implements ActionMode.Callback, AdapterView.OnItemLongClickListener {
        private final ListView listView;
        private final ActionBarActivity activity;
        private final MultiChoiceModeListener listener;
        private ActionMode actionMode;

        private Controller(ListView listView, ActionBarActivity activity, MultiChoiceModeListener listener) {
            this.listView = listView;
            this.activity = activity;
            this.listener = listener;
            listView.setOnItemLongClickListener(this);
        }

        /**
         * Toggles the row at this position; the listener sets the ListView's checked state.
         */
        public void itemSelection(int position) {
            if (actionMode == null) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                actionMode = activity.startSupportActionMode(this);
            }
            // The requested state is the inverse of the current one; for example, an unchecked row
            // at position 3 is passed checked=true.
            listener.onItemCheckedStateChanged(actionMode, position,
                    listView.getItemIdAtPosition(position), !listView.isItemChecked(position));
            // The count is read after the listener has run, so unchecking the last row finishes
            // the mode, which leads to onDestroyActionMode.
            if (listView.getCheckedItemCount() == 0) {
                actionMode.finish();
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            itemSelection(position);
            // Returning true consumes the long press.
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return listener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return listener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return listener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            listener.onDestroyActionMode(mode);
            // Clearing actionMode makes the next itemSelection start a new mode rather than reuse
            // the finished one.
            actionMode = null;
            listView.clearChoices();
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            listView.invalidateViews();
        }
    }
}
