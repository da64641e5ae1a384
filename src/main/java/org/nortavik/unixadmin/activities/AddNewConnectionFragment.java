/*
 * Shows a form for creating or editing one stored connection, and saves it through ConnectionDAO.
 * onCreateView inflates the form, fills the spinners from string arrays, and pre-fills every field
 * when setConnectionToEdit was called first. The protocol spinner's listener shows or hides fields
 * for each protocol. For SFTP and SSH it also hands off to OnSelectAuthTypeListener, which
 * switches between password fields and private-key fields. The save menu item validates the input
 * and fills in an empty timeout and port. It then inserts or updates the record, calls the host
 * activity's reInitList, and pops the back stack.
 */
package org.nortavik.unixadmin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.nio.charset.Charset;

import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.util.Connection;
import org.nortavik.unixadmin.util.ConnectionDAO;

public class AddNewConnectionFragment extends Fragment {

	/**
	 * Kept in a field so the protocol listener can call it directly to reapply the auth-type
	 * visibility.
	 */
	private OnSelectAuthTypeListener onSelectAuthTypeListener;
	/**
	 * Log tag used by getEncodingValue; the lifecycle methods log under getClass().getName()
	 * instead.
	 */
	private String TAG = AddNewConnectionFragment.class.getCanonicalName();
	private EditText timeout;
	private Spinner authType;
	private Spinner encodings;
	private Spinner ftpMode;
	private Spinner ftpsEncrMode;
	private Spinner protocol;
	private EditText port;
	private EditText address;
	/**
	 * Rows whose visibility is switched by the protocol and auth-type listeners; they are only
	 * shown or hidden, never read as text through these fields.
	 */
	private View privKey;
	private View login;
	private View password;
	private View passphrase;
	private View view;
	/**
	 * The host activity, cast in onAttach; it is told to reload its list after each save or edit.
	 */
	private ConnectionListInitialize listener;
	/**
	 * Stays true until setConnectionToEdit switches the fragment into edit mode, which makes the
	 * save click update instead of insert.
	 */
	private boolean isCreation = true;
	private Connection connectionToEdit;

	/**
	 * Callback the host activity must implement, because onAttach throws otherwise; reInitList is
	 * called once after every successful save or edit.
	 */
	public interface ConnectionListInitialize {
		void reInitList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(this.getClass().getName(), "onCreate");

		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called and the save
		// item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.new_connection_fragment, container,
				false);

		authType = (Spinner) view.findViewById(R.id.new_connection_auth_type);
		encodings = (Spinner) view.findViewById(R.id.new_connection_charset);
		ftpMode = (Spinner) view.findViewById(R.id.new_connection_ftp_mode);
		ftpsEncrMode = (Spinner) view
				.findViewById(R.id.new_connection_ftps_encryption_mode);
		protocol = (Spinner) view
				.findViewById(R.id.new_connection_protocol_spinner);
		privKey = view.findViewById(R.id.new_connection_priv_key);

		// The protocol listener reads passphrase and onSelectAuthTypeListener, which are only
		// assigned in initAuthTypeSpinner on the next line; this relies on the spinner delivering
		// its first selection callback after both calls have run.
		initProtocolSpinner(view);
		initAuthTypeSpinner(view);
		initEncodingsSpinner(view);
		initFtpModSpinner(view);
		initFtpsEncrModSpinner(view);

		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
				getString(R.string.new_connection_header));

		// Pre-fills the form only in edit mode, so setConnectionToEdit must be called before the
		// view is created.
		if (connectionToEdit != null)
			setDialogValues(connectionToEdit);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(this.getClass().getName() + " " + getId(), "onCreateOptionsMenu");

		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.add_new_connection_fragment, menu);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		Log.i(this.getClass().getName(), "onPrepareOptionsMenu");

		// The click listener is attached here rather than handled in onOptionsItemSelected;
		// returning true consumes the click, including when validation fails and the form stays
		// open with field errors.
		final MenuItem menuItem = menu.findItem(R.id.m_saveConnection);

		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (validateInput()) {
					String p = (String)protocol.getSelectedItem();
					
					// An empty timeout is filled from the per-protocol preference (in seconds)
					// before saving, so the later Long.parseLong never sees "". For example, SSH
					// with an empty field and no stored preference gets "20", which is saved as
					// 20000 ms; an unlisted protocol such as Local fs always gets "20".
					if ( timeout.getText()== null || timeout.getText().toString().length() == 0 ){
						if ( p.equalsIgnoreCase("FTP")){
							timeout.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ftp_default_timeout_new", "20"));
						} else if ( p.equalsIgnoreCase("FTPS") ){
							timeout.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ftps_default_timeout_new", "20"));
						} else if ( p.equalsIgnoreCase("WEBDAV") ){
							timeout.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("webdav_default_timeout_new", "20"));
						} else if ( p.equalsIgnoreCase("TELNET") ){
							timeout.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("telnet_default_timeout_new", "20"));
						} else if ( p.equalsIgnoreCase("SFTP") ){
							timeout.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("sftp_default_timeout_new", "20"));
						} else if ( p.equalsIgnoreCase("SSH")) {
							timeout.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ssh_default_timeout_new", "20"));
						} else {
							timeout.setText("20");
						}
					}
					
					if (isCreation){
						saveNewConnection();
						Toast.makeText(getActivity(), getString(R.string.connection_saved), Toast.LENGTH_SHORT).show();
						
					} else {
						editConnection();
						Toast.makeText(getActivity(), getString(R.string.connection_edited), Toast.LENGTH_SHORT).show();
					}
					
					
					// Refreshes the host list before leaving, so the new or edited entry is
					// visible once the back stack is popped.
					listener.reInitList();
					getActivity().getSupportFragmentManager().popBackStack();
				}
				return true;
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting at attach time makes a host that lacks the interface fail at once, instead
			// of when the user saves.
			listener = (ConnectionListInitialize) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AddNewConnectionFragment.ConnectionListInitialize");
		}
	}

	/**
	 * Copies a stored connection into the form fields and spinner selections; the auth-type
	 * spinner is not set here.
	 */
	private void setDialogValues(Connection connection) {
		EditText editText = (EditText) view.findViewById(R.id.new_connection_name);
		editText.setText(String.valueOf(connection.getName()));

		editText = (EditText) view.findViewById(R.id.new_connection_login);
		editText.setText(String.valueOf(connection.getLogin()));

		editText = (EditText) view.findViewById(R.id.new_connection_password);
		editText.setText(String.valueOf(connection.getPassword()));

		editText = (EditText) view.findViewById(R.id.new_connection_address);
		editText.setText(String.valueOf(connection.getAddress()));

		editText = (EditText) view.findViewById(R.id.new_connection_port);
		editText.setText(String.valueOf(connection.getPort()));

		editText = (EditText) view.findViewById(R.id.new_connection_priv_key);
		editText.setText(String.valueOf(connection.getPrivKey()));

		editText = (EditText) view.findViewById(R.id.new_connection_passphrase);
		editText.setText(String.valueOf(connection.getPassphrase()));

		editText = (EditText) view.findViewById(R.id.new_connection_timeout);
		// The timeout is stored in milliseconds but edited in seconds; for example 30000 is shown
		// as "30", and saving multiplies it back by 1000.
		editText.setText(String.valueOf(connection.getTimeout() / 1000));

		Spinner spin = (Spinner) view
				.findViewById(R.id.new_connection_protocol_spinner);
		// Changing the protocol selection also triggers the protocol listener, which redoes the
		// field visibility for the restored protocol.
		spin.setSelection(getSpinnerPositionByValue(connection.getProtocol(),
				R.array.protocol_array), false);

		ftpMode.setSelection(getSpinnerPositionByValue(
				connection.getFtpMode(), R.array.ftp_mode), false);

		ftpsEncrMode.setSelection(getSpinnerPositionByValue(
				connection.getFtpsEncrMode(), R.array.ftps_encryption_mode),
				false);

		this.encodings.setSelection(getSpinnerPositionByValue(
				connection.getCharset(), R.array.encoding_list), false);
	}

	/**
	 * Case-insensitive linear search through the string array; returns the index of the first
	 * match, or 0 when nothing matches or val is null. Example: the value "ftp" matching the third
	 * array entry, case ignored, returns 2.
	 */
	private int getSpinnerPositionByValue(String val, int arrayId) {
		int res = 0;

		for (String s : getResources().getStringArray(arrayId)) {
			if (s.equalsIgnoreCase(val))
				return res;
			++res;
		}
		return 0;
	}

	/**
	 * Local fs needs no input checks. The second auth-type entry (position 1) requires a private
	 * key, and the address is always required. Both checks run without stopping early, so every
	 * empty field shows its error at once.
	 */
	private boolean validateInput() {
		boolean res = true;

		String protocol = ((Spinner) view
				.findViewById(R.id.new_connection_protocol_spinner))
				.getSelectedItem().toString();

		if (protocol.equalsIgnoreCase("Local fs"))
			return true;

		if (((Spinner) view.findViewById(R.id.new_connection_auth_type))
				.getSelectedItemPosition() == 1) {
			if (!checkOnVoid(R.id.new_connection_priv_key,
					R.string.empty_priv_key))
				res = false;
		}

		if (!checkOnVoid(R.id.new_connection_address,
				R.string.empty_connection_address))
			res = false;

		return res;
	}

	/**
	 * Sets the error text on an empty field and clears any earlier error on a filled one, so fixed
	 * fields lose their marker on the next save attempt.
	 */
	private boolean checkOnVoid(int elementId, int stringId) {
		EditText text = (EditText) view.findViewById(elementId);
		if (text.getText().toString().length() == 0) {
			text.setError(getString(stringId));
			return false;
		} else
			text.setError(null);
		return true;
	}

	/**
	 * Accepts only text that parses as an int and is at least 0; an empty field, text that is not
	 * a number, an overflowing value or a negative value all set the error and return false.
	 */
	private boolean checkOnPositivity(int elementId, int stringId) {
		EditText text = (EditText) view.findViewById(elementId);
		Integer i;

		try {
			i = Integer.parseInt(text.getText().toString());
			if (i < 0)
				throw new Exception();
		} catch (Throwable e) {
			text.setError(getString(stringId));
			return false;
		}

		text.setError(null);
		return true;
	}

	/**
	 * Also caches the passphrase row, which the protocol and auth-type listeners both need.
	 */
	private void initAuthTypeSpinner(View view) {

		passphrase = view.findViewById(R.id.new_connection_passphrase);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				view.getContext(), R.array.auth_type_array,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		authType.setAdapter(adapter);

		onSelectAuthTypeListener = new OnSelectAuthTypeListener();

		authType.setOnItemSelectedListener(onSelectAuthTypeListener);

	}

	private void initEncodingsSpinner(View view) {
		// timeout is looked up again here; initProtocolSpinner already assigned the same view.
		timeout = (EditText) view.findViewById(R.id.new_connection_timeout);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				view.getContext(), R.array.encoding_list,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		encodings.setAdapter(adapter);
	}

	private void initFtpModSpinner(View view) {

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				view.getContext(), R.array.ftp_mode,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ftpMode.setAdapter(adapter);
	}

	private void initFtpsEncrModSpinner(View view) {

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				view.getContext(), R.array.ftps_encryption_mode,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ftpsEncrMode.setAdapter(adapter);
	}

	private void initProtocolSpinner(View view) {

		// Caches the rows that the protocol listener toggles, before the listener can run.
		this.port = (EditText) view.findViewById(R.id.new_connection_port);
		this.address = (EditText) view.findViewById(R.id.new_connection_address);
		this.login = view.findViewById(R.id.new_connection_login);
		this.password = view.findViewById(R.id.new_connection_password);
		timeout = (EditText) view.findViewById(R.id.new_connection_timeout);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				view.getContext(), R.array.protocol_array,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		protocol.setAdapter(adapter);

		protocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Every selection first resets a baseline: port, login, password, timeout and
				// encodings shown, and the auth and FTP spinners hidden. Each branch then adjusts
				// it, so switching protocols never leaves another protocol's fields visible.
				// privKey and passphrase are not reset by the baseline; each named protocol sets
				// them itself.
				String item = (String) parent.getItemAtPosition(position);

				address.setHint(R.string.address_new_connection);
				port.setVisibility(View.VISIBLE);
				login.setVisibility(View.VISIBLE);
				password.setVisibility(View.VISIBLE);
				timeout.setVisibility(View.VISIBLE);
				authType.setVisibility(View.GONE);
				ftpMode.setVisibility(View.GONE);
				ftpsEncrMode.setVisibility(View.GONE);
				encodings.setVisibility(View.VISIBLE);

				if (item.equalsIgnoreCase("FTP")
						|| item.equalsIgnoreCase("WEBDAV")
						|| item.equalsIgnoreCase("FTPS")) {
					privKey.setVisibility(View.GONE);
					passphrase.setVisibility(View.GONE);

					if (item.equalsIgnoreCase("FTP"))
						ftpMode.setVisibility(View.VISIBLE);
					if (item.equalsIgnoreCase("FTPS")) {
						ftpMode.setVisibility(View.VISIBLE);
						ftpsEncrMode.setVisibility(View.VISIBLE);
					}

					if (item.equalsIgnoreCase("WEBDAV")) {

					}

				} else if (item.equalsIgnoreCase("TELNET")) {
					login.setVisibility(View.GONE);
					password.setVisibility(View.GONE);
					privKey.setVisibility(View.GONE);
					passphrase.setVisibility(View.GONE);
					encodings.setVisibility(View.GONE);
				} else if (item.equalsIgnoreCase("SFTP")
						|| item.equalsIgnoreCase("SSH")) {
					authType.setVisibility(View.VISIBLE);
					// Called directly because setSelection(0) fires no selection event when
					// position 0 is already selected. authType is visible by now, so the queued
					// runnable shows the password-login fields.
					onSelectAuthTypeListener.onItemSelected(null, null, 0, 0);
					
					if ( item.equalsIgnoreCase("SFTP"))
						encodings.setVisibility(View.GONE);

					// Default value is Password
					authType.setSelection(0);

				} else if (item.equalsIgnoreCase("Local fs")) {
					port.setVisibility(View.GONE);
					login.setVisibility(View.GONE);
					password.setVisibility(View.GONE);
					timeout.setVisibility(View.GONE);
					passphrase.setVisibility(View.GONE);
					privKey.setVisibility(View.GONE);

					address.setHint(R.string.address_new_connection_local);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Builds a Connection from the current form values and inserts it as a new row. An empty port
	 * is replaced by getPortNumber, the timeout is converted from seconds to milliseconds, and an
	 * unusable charset is stored as null.
	 */
	private void saveNewConnection() {

		ConnectionDAO con = new ConnectionDAO(getActivity());

		String mPort = getValueById(R.id.new_connection_port);
		
		mPort = getPortNumber(mPort);
		
		Connection connection = new Connection(
				getValueById(R.id.new_connection_name),
				getSpinnerValue(protocol),
				getValueById(R.id.new_connection_login),
				getValueById(R.id.new_connection_password),
				getValueById(R.id.new_connection_address), 
				Long.parseLong(mPort),
				Long.parseLong(getValueById(R.id.new_connection_timeout)) * 1000);
		connection.setPrivKey(getValueById(R.id.new_connection_priv_key));
		connection.setPassphrase(getValueById(R.id.new_connection_passphrase));
		connection.setCharset(getEncodingValue());
		connection.setFtpMode(getSpinnerValue(ftpMode));
		connection.setFtpsEncrMode(getSpinnerValue(ftpsEncrMode));
		con.insertConnection(connection);
	}

	/**
	 * Same build as saveNewConnection, but it copies the id of connectionToEdit so
	 * updateConnection targets the existing row; this needs setConnectionToEdit to have been
	 * called.
	 */
	private void editConnection() {

		final ConnectionDAO con = new ConnectionDAO(getActivity());

		String mPort = getValueById(R.id.new_connection_port);
		
		mPort = getPortNumber(mPort);
		
		final Connection connection = new Connection(
				getValueById(R.id.new_connection_name),
				getSpinnerValue(protocol),
				getValueById(R.id.new_connection_login),
				getValueById(R.id.new_connection_password),
				getValueById(R.id.new_connection_address), 
				Long.parseLong(mPort),
				Long.parseLong(getValueById(R.id.new_connection_timeout)) * 1000);
		
		connection.setId(connectionToEdit.getId());
		connection.setPrivKey(getValueById(R.id.new_connection_priv_key));
		connection.setPassphrase(getValueById(R.id.new_connection_passphrase));
		connection.setCharset(getEncodingValue());
		connection.setFtpMode(getSpinnerValue(ftpMode));
		connection.setFtpsEncrMode(getSpinnerValue(ftpsEncrMode));
		
		con.updateConnection(connection);
	}
	
	private String getPortNumber(String mPort) {
		if (mPort.length() == 0) {
			if (getSpinnerValue(protocol).equalsIgnoreCase("FTP")) {
				mPort = "21";
			} else if (getSpinnerValue(protocol).equalsIgnoreCase("SFTP") || getSpinnerValue(protocol).equalsIgnoreCase("SSH")) {
				mPort = "22";
			} else if (getSpinnerValue(protocol).equalsIgnoreCase("TELNET")) {
				mPort = "23";
			} else if (getSpinnerValue(protocol).equalsIgnoreCase("FTPS")) {
				mPort = "990";
			} else if (getSpinnerValue(protocol).equalsIgnoreCase("WEBDAV")) {
				if ( address.getText().toString().toLowerCase().startsWith("https://") )
					mPort = "443";
				else
					mPort = "80";
			} else {
				mPort = "1";
			}
		}
		return mPort;
	}

	private String getValueById(int elementId) {
		Editable res = ((EditText) view.findViewById(elementId)).getText();
		// A null Editable is turned into "" so callers can call length() and string methods on it.
		return res == null ? "" : res.toString();
	}

	private String getSpinnerValue(Spinner spinner) {
		return spinner.getSelectedItem().toString();
	}

	/**
	 * Returns the selected charset name only if Charset.forName accepts it. A name that is not
	 * supported or is illegal is logged and returned as null, so the saved connection carries no
	 * charset rather than one that cannot be used.
	 */
	private String getEncodingValue() {
		String result = null;
		try {
			result = ((Spinner) view.findViewById(R.id.new_connection_charset))
					.getSelectedItem().toString();
			Charset.forName(result);
		} catch (Throwable e) {
			Log.e(TAG, result, e);
			result = null;
		}

		return result;
	}

	/**
	 * Switches between password login (position 0) and key login (position 1); any other position
	 * leaves the fields unchanged.
	 */
	private class OnSelectAuthTypeListener implements
			AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				final int position, long id) {
			// The visibility change is queued on the handler of the current thread instead of
			// running inside the selection callback, so it runs after the callback returns.
			Handler han = new Handler();
			han.postAtTime(new Runnable() {
				@Override
				public void run() {
					// Does nothing while the auth spinner is hidden, so protocols other than SFTP
					// and SSH keep the visibility the protocol listener gave them.
					if (authType.getVisibility() != View.GONE) {
						if (position == 0) {
							privKey.setVisibility(View.GONE);
							passphrase.setVisibility(View.GONE);
							login.setVisibility(View.VISIBLE);
							password.setVisibility(View.VISIBLE);
						} else if (position == 1) {
							// Key login shows the key, passphrase and login, and hides the
							// password.
							privKey.setVisibility(View.VISIBLE);
							passphrase.setVisibility(View.VISIBLE);
							login.setVisibility(View.VISIBLE);
							password.setVisibility(View.GONE);
						}
					}
				}
			}, 100);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Switches the fragment into edit mode; call this before the view is created so onCreateView
	 * pre-fills the form and the save click updates instead of inserting.
	 */
	public void setConnectionToEdit(Connection connectionToEdit) {
		this.connectionToEdit = connectionToEdit;
		isCreation = false;
	}

}
