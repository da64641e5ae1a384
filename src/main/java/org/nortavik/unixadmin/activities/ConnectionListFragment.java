/*
 * Shows the stored connections as a list and hands the chosen one to the host activity through
 * OnItemSelectedListener. ConnectionDAO supplies the rows, and ConnectionArrayAdapter displays
 * them. The host must implement the interface and must also be a MainActivity, which is cast for
 * menu actions, billing and the sliding pane. onAttach therefore has to run before onCreate builds
 * the ActivityHelper. Tapping a row rereads the record by id, may prompt for a password or key
 * passphrase, and then opens it. Adding or editing puts AddNewConnectionFragment into
 * fragment_container on the back stack, and deleting rebuilds the adapter from the database.
 */
package org.nortavik.unixadmin.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import org.nortavik.unixadmin.ConnectionArrayAdapter;
import org.nortavik.unixadmin.ConnectionContextMenuId;
import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.util.ActivityHelper;
import org.nortavik.unixadmin.util.Connection;
import org.nortavik.unixadmin.util.ConnectionDAO;
import org.nortavik.unixadmin.util.GlobalSaver;

public class ConnectionListFragment extends ListFragment {


    // Choise definitions
    private int choiseModeType = ListView.CHOICE_MODE_NONE;
    /**
     * The attached activity, set in onAttach, and also cast to MainActivity in several handlers.
     */
    private OnItemSelectedListener listener;

    /**
     * Replaced with a new adapter on each reReadItemsFromDb call; its count drives the
     * free-version connection limit.
     */
    public ArrayAdapter<Connection> adapter;

    private ActivityHelper activityHelper;


    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        Log.i(getClass().getName(), "onActivityCreated");
        // Long-pressing a row now opens the menu built in onCreateContextMenu; getListView needs
        // the view from onCreateView, so this cannot happen earlier.
        registerForContextMenu(getListView());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(getClass().getName(), "onCreate");
        // onAttach has already set listener to the host, so this cast fails with
        // ClassCastException unless the host is a MainActivity.
        activityHelper = new ActivityHelper((MainActivity) listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(getClass().getName(), "onCreateView");

        // Runs before the layout exists; ListFragment keeps the adapter and applies it once its
        // list view is created.
        reReadItemsFromDb();

        // As a ListFragment layout it must contain a ListView with the id android.R.id.list, plus
        // the R.id.empty view that onResume looks up.
        return inflater.inflate(R.layout.connection_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        View empty = getView().findViewById(R.id.empty);
        // The empty view is shown in place of the list whenever the adapter count is zero.
        getListView().setEmptyView(empty);
        Log.i(getClass().getName(), "onResume");
        // Set the desired Choice Mode

        getListView().setChoiceMode(choiseModeType);

    }
    

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.i(getClass().getName(), "onCreateOptionsMenu");
        // Removes items already present so that inflating this menu does not duplicate them.
        menu.clear();
        inflater.inflate(R.menu.connection_list_fragment, menu);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // "Buy full" is shown only to non-premium users, and "Donate" is hidden when isAmazon is
        // true.
        menu.findItem(R.id.m_buy_full).setVisible(!((GlobalSaver) getActivity().getApplication()).isPremium());
        menu.findItem(R.id.m_donate).setVisible(!((GlobalSaver)getActivity().getApplication()).isAmazon());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.m_exit:
                ((MainActivity) listener).releaseAll();
                result = true;
                break;
            case R.id.m_about:
                ((MainActivity) listener).openAboutDialog();
                result = true;
                break;
            case R.id.m_settings:
                ((MainActivity) listener).openSettings();
                result = true;
                break;
            case R.id.m_add_connection:

                // Free version is limited in the number of connections
                if (adapter.getCount() > 2 && !((GlobalSaver) getActivity().getApplication()).isPremium()) {
                    // Example: with 3 connections and no premium, count 3 > 2 shows the purchase
                    // dialog; with 2 the form opens, so free users stop at three.
                    activityHelper.showDialogWithPurchase(R.string.give_money_header, ((MainActivity) getActivity()).getBillingHelper());
                    result = true;
                    break;

                }

                // Created without a connection to edit, so it opens as a blank form.
                AddNewConnectionFragment addNewConnection = new AddNewConnectionFragment();
                // The "work_connection" back stack entry lets Back return to this list.
                getFragmentManager().
                        beginTransaction().
                        replace(R.id.fragment_container, addNewConnection, "work_connection").
                        addToBackStack("work_connection").
                        commit();
                ((MainActivity) getActivity()).getSlidingPaneLayout().closePane();
                // Stops this fragment contributing options items while the form replaces the
                // container.
                setHasOptionsMenu(false);

                result = true;
                break;

            case R.id.m_buy_full:
                ((MainActivity)getActivity()).getBillingHelper().upgradeToPremiumOrDonate("proversion");
                result = true;
                break;
            case R.id.m_give_mark:
                ((MainActivity)listener).activityHelper.rateApplication();
                result = true;
                break;
            case R.id.m_donate:
                activityHelper.showPickDonateSumDialog(((MainActivity) getActivity()).getBillingHelper());
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because the menu is registered on a ListView, which supplies
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        Connection conn;
        if (info != null && info.targetView != null) {
            // Relies on ConnectionArrayAdapter tagging each row view with its Connection.
            conn = (Connection) info.targetView.getTag();

            menu.setHeaderTitle(conn.getName());
            // Item ids must match the cases in onContextItemSelected.
            menu.add(Menu.NONE, ConnectionContextMenuId.EDIT, Menu.NONE, getString(R.string.edit));
            menu.add(Menu.NONE, ConnectionContextMenuId.DELETE, Menu.NONE, getString(R.string.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Connection conn = (Connection) info.targetView.getTag();

        switch (item.getItemId()) {
            case ConnectionContextMenuId.EDIT:
                AddNewConnectionFragment addNewConnection = new AddNewConnectionFragment();
                ConnectionDAO dataSource = new ConnectionDAO(getActivity());
                // The form receives a fresh copy read by id, not the tagged row object.
                addNewConnection.setConnectionToEdit(dataSource.getConnectionById(conn.getId()));
                getFragmentManager().
                        beginTransaction().
                        replace(R.id.fragment_container, addNewConnection, "work_connection").
                        addToBackStack("work_connection").
                        commit();
                ((MainActivity) getActivity()).getSlidingPaneLayout().closePane();
                setHasOptionsMenu(false);

                break;
            case ConnectionContextMenuId.DELETE:
                ConnectionDAO daoLocal = new ConnectionDAO(getActivity());
                daoLocal.deleteConnection(conn.getId());
                // Rebuilds the adapter so the deleted row disappears and the count used for the
                // limit drops.
                reReadItemsFromDb();
                break;
        }

        return super.onContextItemSelected(item);

    }


    /**
     * Contract the host activity must implement; onAttach enforces it.
     */
    public interface OnItemSelectedListener {
        public void onConnectionSelected(Connection connection);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time rather than at the first cast of listener.
        if (!(activity instanceof OnItemSelectedListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConnectionListFragment.OnItemSelectedListener");
        }
        listener = (OnItemSelectedListener) activity;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Connection connection = ((Connection) getListAdapter().getItem(position));

        long connectionId = connection.getId();

        ConnectionDAO dataSource = new ConnectionDAO(getActivity());
        // The row object serves only for its id; the full record is reread so prompted credentials
        // go onto a fresh copy.
        connection = dataSource.getConnectionById(connectionId);


            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The prompt appears only if the preference is on and the protocol is not "local fs",
            // compared case-insensitively, so "Local FS" opens directly. A non-empty private key
            // asks for its passphrase; otherwise the password is requested.
            if (sharedPreferences.getBoolean("use_pre_auth_password", false) && !connection.getProtocol().equalsIgnoreCase("local fs")) {
                if (connection.getPrivKey() != null && !TextUtils.isEmpty(connection.getPrivKey())) {
                    showAskPassphraseDialog(connection);
                } else {
                    showAskPasswordDialog(connection);
                }

            } else {
                openConnection(connection);

            }




    }


    /**
     * On OK the typed text becomes the password of this in-memory connection before it opens;
     * Cancel closes without opening.
     */
    private void showAskPasswordDialog(final Connection connection) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.password_new_connection);

        LinearLayout linearLayout = new LinearLayout(getActivity());

        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText editText = new EditText(getActivity());
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setChecked(false);
        editText.setTransformationMethod(HideReturnsTransformationMethod
                .getInstance());
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // An unchecked box masks the text and a checked box shows it plainly.
                if (isChecked == false) {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    editText.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                }

            }
        });

        checkBox.setText(R.string.show_password);
        editText.setSingleLine(true);
        // Setting a password input type also installs password masking, overriding the earlier
        // HideReturns method, so the field starts hidden to match the unchecked box.
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        linearLayout.addView(editText);
        linearLayout.addView(checkBox);

        builder.setView(linearLayout);

        builder.setNegativeButton(R.string.cancel, null);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // Empty input still opens the connection, with an empty password.
                        connection.setPassword(editText.getText().toString());
                        openConnection(connection);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog as the password prompt, but the text is stored as the key passphrase.
     */
    private void showAskPassphraseDialog(final Connection connection) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.connection_passphrase);

        LinearLayout linearLayout = new LinearLayout(getActivity());

        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText editText = new EditText(getActivity());
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setChecked(false);
        editText.setTransformationMethod(HideReturnsTransformationMethod
                .getInstance());
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked == false) {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    editText.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                }

            }
        });

        checkBox.setText(R.string.show_passphrase);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        linearLayout.addView(editText);
        linearLayout.addView(checkBox);

        builder.setView(linearLayout);

        builder.setNegativeButton(R.string.cancel, null);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        connection.setPassphrase(editText.getText().toString());
                        openConnection(connection);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The only path to the host; both dialogs and the no-prompt branch end here.
     */
    private void openConnection(final Connection connection) {
        listener.onConnectionSelected(connection);
    }


    /**
     * Builds a new DAO and adapter on each call. The adapter's context is listener, so this must
     * run after onAttach.
     */
    public void reReadItemsFromDb() {
        ConnectionDAO dataSource = new ConnectionDAO(getActivity());
        List<Connection> values = dataSource.getAllConnections();
        adapter = new ConnectionArrayAdapter((Activity) listener, values);
        adapter.notifyDataSetChanged();
        setListAdapter(adapter);
    }

}
