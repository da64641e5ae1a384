/*
 * A fragment whose entire view is a padded text view saying that no connection is open; it keeps
 * no state.
 */
package org.nortavik.unixadmin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Placeholder for the content pane while no connection is open.
 */
public class NoActiveConnectionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code rather than inflated, so the container and saved state go
        // unused; the padding is 32 pixels on each side.
        TextView text = new TextView(getActivity());
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.no_active_connection);
        return text;
    }
}
