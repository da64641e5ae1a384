/*
 * Drives the connection form and list of MainActivity. The form is opened from the menu, filled
 * through its EditTexts and Spinners and saved through the menu, and the result is read back both
 * from the database via ConnectionDAO and from the rows the list adapter renders. Other tests seed
 * rows with saveConnection before starting the activity, then edit, delete or open them through
 * the list's context menu and item clicks. One test builds old database schemas by hand to check
 * that they upgrade.
 */
package org.nortavik.unixadmin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavik.unixadmin.AppTestSupport;
import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.util.Connection;
import org.nortavik.unixadmin.util.ConnectionDAO;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest extends AppTestSupport {

    /**
     * The order must match the protocol spinner's entries, because pick selects by the position
     * indexOf returns here.
     */
    private static final List<String> PROTOCOLS = Arrays.asList("SSH", "Telnet", "SFTP", "FTP", "FTPS", "WebDAV", "Local FS");

    private MainActivity activity;

    /**
     * The pane is opened first so that the list and its menu are present, and the form is then
     * found by its fragment tag.
     */
    private AddNewConnectionFragment openForm() throws Exception {
        activity.getSlidingPaneLayout().openPane();
        idle();
        clickMenu(activity, R.id.m_add_connection);
        return (AddNewConnectionFragment) activity.getSupportFragmentManager().findFragmentByTag("work_connection");
    }

    private View field(AddNewConnectionFragment form, int id) {
        return form.getView().findViewById(id);
    }

    private void type(AddNewConnectionFragment form, int id, String text) {
        ((EditText) field(form, id)).setText(text);
    }

    /**
     * idle lets the selection listener run, so field visibility reflects the new choice before the
     * caller checks it.
     */
    private void pick(AddNewConnectionFragment form, int spinnerId, int position) {
        ((Spinner) field(form, spinnerId)).setSelection(position);
        idle();
    }

    private boolean shown(AddNewConnectionFragment form, int id) {
        return field(form, id).getVisibility() == View.VISIBLE;
    }

    /**
     * Uses a fresh DAO on every call, so results show what is stored rather than what the form
     * still holds.
     */
    private List<Connection> saved() {
        return new ConnectionDAO(RuntimeEnvironment.getApplication()).getAllConnections();
    }

    private ListView list() {
        return connectionList(activity).getListView();
    }

    @Test
    public void addShowsFieldsByProtocolValidatesAndSaves() throws Exception {
        activity = startMain();
        AddNewConnectionFragment form = openForm();
        assertNotNull(form);

        // Telnet hides login, password, charset and auth type.
        pick(form, R.id.new_connection_protocol_spinner, PROTOCOLS.indexOf("Telnet"));
        assertFalse(shown(form, R.id.new_connection_login));
        assertFalse(shown(form, R.id.new_connection_password));
        assertFalse(shown(form, R.id.new_connection_charset));
        assertFalse(shown(form, R.id.new_connection_auth_type));

        pick(form, R.id.new_connection_protocol_spinner, PROTOCOLS.indexOf("Local FS"));
        assertFalse(shown(form, R.id.new_connection_port));
        assertFalse(shown(form, R.id.new_connection_timeout));
        assertEquals(activity.getString(R.string.address_new_connection_local),
                ((EditText) field(form, R.id.new_connection_address)).getHint().toString());

        pick(form, R.id.new_connection_protocol_spinner, PROTOCOLS.indexOf("SFTP"));
        assertTrue(shown(form, R.id.new_connection_auth_type));
        assertTrue(shown(form, R.id.new_connection_password));
        assertFalse(shown(form, R.id.new_connection_priv_key));
        // Auth type 1 swaps the password field for the key path and passphrase fields.
        pick(form, R.id.new_connection_auth_type, 1);
        assertTrue(shown(form, R.id.new_connection_priv_key));
        assertTrue(shown(form, R.id.new_connection_passphrase));
        assertFalse(shown(form, R.id.new_connection_password));

        // key auth without a key path and an empty address: both errors, nothing saved
        clickMenu(activity, R.id.m_saveConnection);
        // Both errors are set in one save attempt, so validation does not stop at the first empty
        // field.
        assertEquals(activity.getString(R.string.empty_connection_address),
                ((EditText) field(form, R.id.new_connection_address)).getError().toString());
        assertEquals(activity.getString(R.string.empty_priv_key),
                ((EditText) field(form, R.id.new_connection_priv_key)).getError().toString());
        assertTrue(saved().isEmpty());

        pick(form, R.id.new_connection_auth_type, 0);
        // The timeout preference is in seconds: "7" is stored as 7000 ms. Port 22 comes from the
        // SFTP default because the port field stays empty.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sftp_default_timeout_new", "7").commit();
        type(form, R.id.new_connection_name, "box");
        type(form, R.id.new_connection_login, "root");
        type(form, R.id.new_connection_address, "example.org");
        type(form, R.id.new_connection_password, "s3cret");
        clickMenu(activity, R.id.m_saveConnection);
        // Neither the save nor anything before it may write the password into the log.
        assertNotLogged("s3cret");

        List<Connection> rows = saved();
        assertEquals(1, rows.size());
        assertEquals("SFTP", rows.get(0).getProtocol());
        assertEquals(22, rows.get(0).getPort());
        assertEquals(7000, rows.get(0).getTimeout());
        assertEquals(activity.getString(R.string.connection_saved), ShadowToast.getTextOfLatestToast());
        // A successful save closes the form.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("work_connection"));
        View row = list().getAdapter().getView(0, null, list());
        assertEquals("box@SFTP", ((TextView) row.findViewById(R.id.connection_name)).getText().toString());
        assertEquals("root@sftp://example.org:22", ((TextView) row.findViewById(R.id.connection_address)).getText().toString());
    }

    @Test
    public void emptyFieldsTakeDefaultsByProtocol() throws Exception {
        activity = startMain();
        // Premium lifts the three-connection limit checked in freeVersionStopsAtThreeConnections,
        // which matters because this test saves six.
        app().setPremium(true);
        String[][] cases = {{"FTP", "a", "21"}, {"FTPS", "a", "990"}, {"Telnet", "a", "23"},
                {"WebDAV", "https://a", "443"}, {"WebDAV", "a", "80"}};
        for (String[] c : cases) {
            AddNewConnectionFragment form = openForm();
            pick(form, R.id.new_connection_protocol_spinner, PROTOCOLS.indexOf(c[0]));
            type(form, R.id.new_connection_address, c[1]);
            clickMenu(activity, R.id.m_saveConnection);
            // Each round reads the last stored row, which is the one that round just saved.
            Connection last = saved().get(saved().size() - 1);
            assertEquals(c[0], Long.parseLong(c[2]), last.getPort());
            // With the timeout field empty and no timeout preference set, every case gets 20000
            // ms.
            assertEquals(20000, last.getTimeout());
        }
        View row = list().getAdapter().getView(0, null, list());
        // Row 0 is the first FTP case, and its empty name is shown as NO NAME.
        assertEquals("NO NAME@FTP", ((TextView) row.findViewById(R.id.connection_name)).getText().toString());

        // Local FS needs no address
        AddNewConnectionFragment form = openForm();
        pick(form, R.id.new_connection_protocol_spinner, PROTOCOLS.indexOf("Local FS"));
        clickMenu(activity, R.id.m_saveConnection);
        // Saving succeeds with the address left empty.
        assertEquals("Local FS", saved().get(saved().size() - 1).getProtocol());
    }

    @Test
    public void editUpdatesTheSameRow() throws Exception {
        Connection c = saveConnection("old", "FTP", "bob", "s3cret", "host", 2121);
        c.setCharset("windows-1251");
        c.setFtpMode("active");
        // The id is copied from the stored row so that updateConnection rewrites that row instead
        // of missing it.
        c.setId(saved().get(0).getId());
        new ConnectionDAO(RuntimeEnvironment.getApplication()).updateConnection(c);
        activity = startMain();

        // Context item 1 on row 0 opens the form filled from the stored connection.
        connectionList(activity).onContextItemSelected(contextItem(list(), 0, 1));
        idle();
        AddNewConnectionFragment form = (AddNewConnectionFragment) activity.getSupportFragmentManager().findFragmentByTag("work_connection");
        // The form shows the timeout in seconds: "10" here, against the 10000 ms checked after
        // saving.
        assertEquals("10", ((EditText) field(form, R.id.new_connection_timeout)).getText().toString());
        assertEquals("2121", ((EditText) field(form, R.id.new_connection_port)).getText().toString());
        // The stored value "active" maps to the spinner entry "Active".
        assertEquals("Active", ((Spinner) field(form, R.id.new_connection_ftp_mode)).getSelectedItem());
        assertEquals("windows-1251", ((Spinner) field(form, R.id.new_connection_charset)).getSelectedItem());
        assertEquals("FTP", ((Spinner) field(form, R.id.new_connection_protocol_spinner)).getSelectedItem());

        type(form, R.id.new_connection_name, "new");
        clickMenu(activity, R.id.m_saveConnection);
        List<Connection> rows = saved();
        assertEquals(1, rows.size());
        // Same id and still one row: editing updates the row in place instead of inserting a new
        // one.
        assertEquals(c.getId(), rows.get(0).getId());
        assertEquals("new", rows.get(0).getName());
        assertEquals(10000, rows.get(0).getTimeout());
        assertNotLogged("s3cret");
    }

    private static void assertNotLogged(String secret) {
        // String.valueOf keeps entries with a null message from throwing during the check.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(entry -> String.valueOf(entry.msg).contains(secret)));
    }

    @Test
    public void deleteRemovesTheRow() throws Exception {
        saveConnection("a", "FTP", "u", "p", "h", 21);
        saveConnection("b", "FTP", "u", "p", "h", 21);
        activity = startMain();
        // Context item 2 on row 0 deletes "a", leaving "b" in both the database and the adapter.
        connectionList(activity).onContextItemSelected(contextItem(list(), 0, 2));
        assertEquals(1, saved().size());
        assertEquals("b", saved().get(0).getName());
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void freeVersionStopsAtThreeConnections() throws Exception {
        for (int i = 0; i < 3; i++) {
            saveConnection("c" + i, "FTP", "u", "p", "h", 21);
        }
        activity = startMain();
        // With three saved rows and premium off, the add item shows a dialog instead of opening
        // the form.
        clickMenu(activity, R.id.m_add_connection);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("work_connection"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Buy goes to the billing stand-in, which refuses: premium stays off
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(app().isPremium());
        // The toast only has to start with the failure text, so any detail appended after it is
        // allowed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.purchase_failed)));

        // Once premium is on, the same menu item opens the form.
        app().setPremium(true);
        clickMenu(activity, R.id.m_add_connection);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("work_connection"));
    }

    @Test
    public void openAsksPasswordAndOpensTerminalOrFileManager() throws Exception {
        // Rows are listed in save order, so positions 0, 1 and 2 are the Telnet, Local FS and SFTP
        // entries.
        saveConnection("t", "Telnet", "", "", "127.0.0.1", 1);
        saveConnection("f", "Local FS", "", "", System.getProperty("java.io.tmpdir"), 1);
        saveConnection("s", "SFTP", "u", "", "127.0.0.1", 1);
        // With this preference on, opening a connection first asks for a password.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_pre_auth_password", true).commit();
        activity = startMain();

        list().performItemClick(null, 0, 0);
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(ask).getView()).getChildAt(0)).setText("typed");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        TerminalFragment terminal = (TerminalFragment) activity.getSupportFragmentManager().findFragmentByTag("terminalFragmentTag");
        // The typed password reaches only the open session, and the stored row keeps its empty
        // password.
        assertEquals("typed", terminal.getConnection().getPassword());
        assertEquals("", saved().get(0).getPassword());

        list().performItemClick(null, 1, 1);
        idle();
        FileManagerFragment fm = (FileManagerFragment) activity.getSupportFragmentManager().findFragmentByTag("fmFragmentTag");
        assertEquals("Local FS", ((org.nortavik.unixadmin.util.Connection) fm.getArguments().getSerializable("connection")).getProtocol());
        // A Local FS connection opens the file manager and starts no terminal task.
        assertNull(app().getTerminalConnectionTask());

        // without a network a remote connection opens nothing
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the SFTP open below shows the no-internet dialog instead of
        // connecting.
        shadowOf(cm).setActiveNetworkInfo(null);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("use_pre_auth_password", false).commit();
        list().performItemClick(null, 2, 2);
        idle();
        assertEquals(activity.getString(R.string.no_internet_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fmFragmentTag"));
        // The refused open leaves the file manager and the current connection from the Local FS
        // open in place.
        assertEquals("Local FS", activity.getCurrentConnection().getProtocol());
    }

    @Test
    public void olderDatabasesUpgradeKeepingRows() {
        Context context = RuntimeEnvironment.getApplication();
        // Version 1 lacks the charset column that version 2 has. Neither version has the FTP mode
        // or FTPS columns.
        String[] extraColumns = {"", ", charset text"};
        for (int version = 1; version <= 2; version++) {
            // Deleted each round, so the DAO meets a file built at exactly this version.
            context.deleteDatabase("connections.db");
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("connections.db"), null);
            db.execSQL("create table connections (id INTEGER PRIMARY KEY, name text not null, protocol text not null, "
                    + "address text not null, port integer not null, timeout integer not null, login text not null, "
                    + "password text, pub_key text, prv_key text, passphrase text" + extraColumns[version - 1] + ")");
            db.execSQL("insert into connections (name, protocol, address, port, timeout, login) values (?, ?, ?, ?, ?, ?)",
                    new Object[]{"old", "FTP", "h", 21, 5000, "u"});
            db.setVersion(version);
            db.close();

            // Reading through the DAO must accept the old file, and columns the old schema lacked
            // come back null.
            List<Connection> rows = saved();
            assertEquals(1, rows.size());
            assertEquals("old", rows.get(0).getName());
            assertNull(rows.get(0).getCharset());
            assertNull(rows.get(0).getFtpMode());
            assertNull(rows.get(0).getFtpsEncrMode());
        }
    }
}
