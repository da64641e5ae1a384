/*
 * Binds Connection objects to rows of the connection_row layout. Each row stores its connection as
 * its tag, shows the name and protocol on one line, and shows the optional login and connection
 * string on the other.
 */
package org.nortavik.unixadmin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.nortavik.unixadmin.util.Connection;

public class ConnectionArrayAdapter extends ArrayAdapter<Connection> {

    private Activity context = null;
    private List<Connection> list = null;

    public ConnectionArrayAdapter(Activity cntxt, List<Connection> objects) {
        super(cntxt, R.layout.connection_row, objects);

        this.context = cntxt;
        this.list = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reads the list given to the constructor, so position indexes the same list the
        // ArrayAdapter was built with.
        final Connection connection = list.get(position);

        View rowView = context.getLayoutInflater().inflate(R.layout.connection_row, null);
        // Add connection as tag
        rowView.setTag(connection);

        TextView rowName = (TextView) rowView.findViewById(R.id.connection_name);
        // For name "web" and protocol "ssh" this shows "web@ssh"; an empty name shows "NO
        // NAME@ssh".
        rowName.setText((connection.getName().length()!=0
                ?connection.getName():"NO NAME")
                + "@" + connection.getProtocol());

        TextView rowAddress = (TextView) rowView.findViewById(R.id.connection_address);
        // A login of "root" becomes the prefix "root@"; an empty login adds nothing before the
        // connection string.
        rowAddress.setText((connection.getLogin().length()==0?"":connection.getLogin()+"@")
                + connection.buildConnectionString());

        return rowView;
    }
}
