/*
 * Drives the file manager fragment inside the main activity under Robolectric, against local
 * directories and against SFTP, FTP, FTPS and WebDAV servers that are started once for the whole
 * class. Each test builds its own folder on the shared server root with folder(). It opens a
 * connection built by remote() or local(), then blocks in waitForNames until the adapter's
 * connection task has finished and the listing matches. It then acts through menu items, taps,
 * long presses, the selection action mode and dialogs, and checks both the listing and the real
 * files on disk. Every test ends with disconnect(), so no connection carries over into the next
 * one.
 */
package org.nortavik.unixadmin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavik.filebrowser.FileData;
import org.nortavik.filebrowser.FileSystemAdapter;
import org.nortavik.unixadmin.AppTestSupport;
import org.nortavik.unixadmin.FileServersFixture;
import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.SshServerFixture;
import org.nortavik.unixadmin.util.Connection;
import org.nortavik.unixadmin.util.ConnectionDAO;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FileManagerTest extends AppTestSupport {

    /**
     * Shared by every test and closed only after the last one, so tests keep apart by using
     * different folder names under the same root.
     */
    static FileServersFixture files;
    static SshServerFixture ssh;

    @BeforeClass
    public static void startServers() throws Exception {
        // The file servers come first because the SSH server is given their root, which makes a
        // folder written once visible over every protocol.
        files = new FileServersFixture();
        ssh = new SshServerFixture(files.root);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Closed in the reverse order of creation.
        ssh.close();
        files.close();
    }

    /** Disconnects as a person would, so that no cached remote listing outlives the test. */
    @After
    public void disconnect() throws Exception {
        // Skipped when the test already left the file manager, as disconnectAndExit does, since
        // fm() is then null and there is nothing to disconnect.
        if (controller != null && fm() != null && adapter() != null) {
            clickMenu(main(), R.id.m_disconnect);
            Thread.sleep(300);
        }
    }

    /** A fresh folder on the servers holding docs/inner.txt, a.txt (2 kB) and b.zip. */
    static Path folder(String name) throws Exception {
        // createDirectories accepts an existing folder, so reusing a name adds to it instead of
        // failing.
        Path dir = Files.createDirectories(files.root.resolve(name));
        Files.createDirectories(dir.resolve("docs"));
        Files.write(dir.resolve("docs/inner.txt"), "inner".getBytes());
        // 2048 zero bytes, which assertListing expects to be shown as "2 kB".
        Files.write(dir.resolve("a.txt"), new byte[2048]);
        Files.write(dir.resolve("b.zip"), new byte[10]);
        return dir;
    }

    static Connection remote(String protocol, String folder) {
        // SFTP takes the SSH fixture's port and WebDAV takes the WebDAV port. FTP takes the
        // "default" FTP listener, and any other protocol, in practice FTPS, takes the "explicit"
        // one; the implicit FTPS case changes the port itself.
        int port = protocol.equals("SFTP") ? ssh.port() : protocol.equals("WebDAV") ? files.webdavPort()
                : files.ftpPort(protocol.equals("FTP") ? "default" : "explicit");
        String address = protocol.equals("WebDAV") ? "http://127.0.0.1" : "127.0.0.1/" + folder;
        // Only WebDAV connects with an empty login.
        String login = protocol.equals("WebDAV") ? "" : SshServerFixture.USER;
        return connection(folder, protocol, login, SshServerFixture.PASSWORD, address, port);
    }

    static Connection local(Path dir) {
        // For a local connection the address is the absolute path of the folder, which
        // listsALocalFolder checks in the directory header.
        return connection("local", "Local FS", "", "", dir.toString(), 1);
    }

    static FileManagerFragment fm() {
        // Looked up by tag, so this returns null once the fragment has been replaced after a
        // disconnect.
        return (FileManagerFragment) main().getSupportFragmentManager().findFragmentByTag("fmFragmentTag");
    }

    static FileSystemAdapter adapter() {
        return (FileSystemAdapter) fm().getListAdapter();
    }

    /**
     * Kept in adapter order, so comparisons against expected lists also check the sort order.
     */
    static List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) {
            names.add(adapter().getItem(i).name);
        }
        return names;
    }

    /**
     * A task that has not been created yet, or is still running, counts as unsettled, so a listing
     * is judged only after its load has ended.
     */
    static boolean settled(FileSystemAdapter adapter) {
        return adapter != null && adapter.getConnectionTask() != null
                && adapter.getConnectionTask().getStatus() == AsyncTask.Status.FINISHED;
    }

    /** Waits until the listing shows exactly these names, in this order. */
    static void waitForNames(String... expected) throws Exception {
        // Checking settled as well as the names keeps an old listing, whose names may already
        // match, from passing while a new load is still running. Called with no names, it waits
        // for an empty folder.
        waitUntil(() -> fm() != null && settled(adapter()) && names().equals(Arrays.asList(expected)));
    }

    static View row(int position) {
        ListView list = fm().getListView();
        // A null convertView makes the adapter build a fresh row, so each call reflects the
        // current item state.
        return adapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void tap(String name) {
        // The position comes from names(); a name that is not listed gives -1, so callers pass
        // only names they have waited for.
        fm().onItemClick(fm().getListView(), null, names().indexOf(name), 0);
    }

    private void assertListing(Connection connection, String folder, boolean permissions) throws Exception {
        openConnection(connection);
        waitForNames("a.txt", "b.zip", "docs");
        // The expected header is "/" plus the folder with "dav" removed, so "list-sftp" gives
        // "/list-sftp" and the WebDAV folder "dav" gives "/".
        assertEquals("/" + folder.replace("dav", ""), ((TextView) fm().getView().findViewById(R.id.textViewDirectory)).getText().toString());
        View file = row(0);
        // Row 0 is a.txt because the default order lists a.txt, b.zip, then docs.
        assertTrue(text(file, R.id.textFilePerm).endsWith("2 kB"));
        // The " | " separator appears only when the protocol reports permissions; the FTP variants
        // pass true, while SFTP and WebDAV pass false.
        assertEquals(permissions, text(file, R.id.textFilePerm).contains(" | "));
        assertFalse(text(file, R.id.textLastChangeDate).isEmpty());
        // The shadow records the resource the drawable was made from: .txt maps to txt_file, .zip
        // to packed, and a folder to folder.
        assertEquals(R.drawable.txt_file, shadowOf(((ImageView) file.findViewById(R.id.imageFileType)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.packed, shadowOf(((ImageView) row(1).findViewById(R.id.imageFileType)).getDrawable()).getCreatedFromResId());
        assertTrue(text(row(2), R.id.textFilePerm).endsWith("dir"));
        assertEquals(R.drawable.folder, shadowOf(((ImageView) row(2).findViewById(R.id.imageFileType)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void listsOverSftp() throws Exception {
        folder("list-sftp");
        assertListing(remote("SFTP", "list-sftp"), "list-sftp", false);

        // the server's key is stored at first use, and another key at that address is refused
        disconnect();
        changeStoredHostKey();
        ShadowToast.reset();
        openConnection(remote("SFTP", "list-sftp"));
        // The refused key shows up as a toast and an empty listing once the task ends; waiting for
        // both avoids checking too early.
        waitUntil(() -> ShadowToast.shownToastCount() > 0 && settled(adapter()));
        assertTrue(names().isEmpty());
    }

    @Test
    public void listsOverFtpInActiveMode() throws Exception {
        folder("list-ftp");
        Connection connection = remote("FTP", "list-ftp");
        connection.setFtpMode("Active");
        assertListing(connection, "list-ftp", true);
    }

    @Test
    public void listsOverExplicitAndImplicitFtps() throws Exception {
        folder("list-ftps");
        Connection connection = remote("FTPS", "list-ftps");
        connection.setFtpsEncrMode("Explicit");
        connection.setFtpMode("Passive");
        assertListing(connection, "list-ftps", true);

        connection.setFtpsEncrMode("Implicit");
        // Implicit FTPS listens on its own port, so changing only the mode would reach the
        // explicit listener.
        connection.setPort(files.ftpPort("implicit"));
        assertListing(connection, "list-ftps", true);
    }

    @Test
    public void listsOverWebdav() throws Exception {
        folder("dav");
        assertListing(remote("WebDAV", "dav"), "dav", false);
    }

    @Test
    public void listsALocalFolder() throws Exception {
        Path dir = folder("list-local");
        openConnection(local(dir));
        waitForNames("a.txt", "b.zip", "docs");
        assertEquals(dir.toString(), ((TextView) fm().getView().findViewById(R.id.textViewDirectory)).getText().toString());
    }

    @Test
    public void navigatesIntoFoldersBackAndAfterAnError() throws Exception {
        Path dir = folder("nav");
        // Entering this folder fails later in the test: a toast is shown and the listing stays on
        // /nav.
        Files.createDirectories(dir.resolve("secret"));
        openConnection(remote("SFTP", "nav"));
        waitForNames("a.txt", "b.zip", "docs", "secret");
        tap("docs");
        waitForNames("inner.txt");
        assertTrue(menuItemVisible(main(), R.id.m_back));
        clickMenu(main(), R.id.m_back);
        waitForNames("a.txt", "b.zip", "docs", "secret");

        // The file is written behind the app's back, so it appears only after the explicit
        // refresh.
        Files.write(dir.resolve("new.txt"), new byte[1]);
        clickMenu(main(), R.id.m_refresh);
        waitForNames("a.txt", "b.zip", "docs", "new.txt", "secret");

        ShadowToast.reset();
        tap("secret");
        waitUntil(() -> ShadowToast.shownToastCount() > 0 && settled(adapter()));
        assertEquals("/nav", adapter().getCurrentDir().getName().getPath());
        waitForNames("a.txt", "b.zip", "docs", "new.txt", "secret");
    }

    @Test
    public void hardwareBackGoesUpWhenSetToDoSo() throws Exception {
        // commit() writes synchronously, so the preference is set before the activity is opened.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("use_back_btn", true).commit();
        Path dir = folder("back");
        openConnection(local(dir));
        waitForNames("a.txt", "b.zip", "docs");
        // With the hardware back button enabled, the back menu item stays hidden even inside a
        // subfolder.
        assertFalse(menuItemVisible(main(), R.id.m_back));
        tap("docs");
        waitForNames("inner.txt");
        // The pane is closed first because, while it is open, back closes the pane instead of
        // going up a folder.
        main().getSlidingPaneLayout().closePane();
        idle();
        main().onBackPressed();
        waitForNames("a.txt", "b.zip", "docs");
    }

    @Test
    public void sortsByTheTickedFields() throws Exception {
        Path dir = folder("sort");
        Files.write(dir.resolve("c.txt"), new byte[5000]);
        openConnection(local(dir));
        waitForNames("a.txt", "b.zip", "c.txt", "docs");

        clickMenu(main(), R.id.m_sort);
        // The sizes are c.txt 5000, a.txt 2048 and b.zip 10 bytes.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(3);
        shadowOf(dialog).clickOnItem(1);
        // Even the negative button applies the ticked items 0, 3 and 1: the listing becomes c.txt,
        // a.txt, b.zip, docs, i.e. files by falling size with the folder last.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("c.txt", "a.txt", "b.zip", "docs"), names());

        clickMenu(main(), R.id.m_sort);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Unticking item 3 and confirming reverses that order to docs, b.zip, a.txt, c.txt.
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("docs", "b.zip", "a.txt", "c.txt"), names());
    }

    @Test
    public void createsFilesAndFolders() throws Exception {
        Path dir = folder("create");
        openConnection(remote("FTP", "create"));
        waitForNames("a.txt", "b.zip", "docs");
        // One pass creates a file and one creates a folder; the loop variable is effectively
        // final, so the wait lambda can read it.
        for (boolean folder : new boolean[]{false, true}) {
            clickMenu(main(), R.id.m_createFile);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.createNewFileName)).setText(folder ? "made" : "made.txt");
            ((CheckBox) dialog.findViewById(R.id.isDirectory)).setChecked(folder);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> names().contains(folder ? "made" : "made.txt"));
        }
        assertTrue(Files.isRegularFile(dir.resolve("made.txt")));
        assertTrue(Files.isDirectory(dir.resolve("made")));
    }

    static ActionMode actionMode() throws Exception {
        // The action mode is a private field of the multi-selection controller, read through
        // reflection; it is null whenever no selection is active.
        Field field = fm().getmMultiSelectionController().getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fm().getmMultiSelectionController());
    }

    static void longPress(String name) {
        ListView list = fm().getListView();
        // The long-click listener is called directly with a null view, and the helper then idles
        // so the action mode is updated.
        list.getOnItemLongClickListener().onItemLongClick(list, null, names().indexOf(name), 0);
        idle();
    }

    static void action(int id) throws Exception {
        ActionMode mode = actionMode();
        // The item is taken from the mode's own menu, so the fragment handles exactly the item the
        // user would see.
        fm().getMultiChoiceModeListener().onActionItemClicked(mode, mode.getMenu().findItem(id));
        idle();
    }

    @Test
    public void selectsByLongPressIconAndSelectAll() throws Exception {
        openConnection(local(folder("select")));
        waitForNames("a.txt", "b.zip", "docs");
        longPress("a.txt");
        // The action mode title holds the number of selected rows.
        assertEquals("1", actionMode().getTitle().toString());
        assertTrue(actionMode().getMenu().findItem(R.id.m_renameFile).isVisible());

        // Tapping a row's file-type icon adds that row to the selection, just as a long press
        // does.
        row(1).findViewById(R.id.imageFileType).performClick();
        idle();
        assertEquals("2", actionMode().getTitle().toString());
        // Rename applies to one item only, so it is hidden as soon as two rows are selected.
        assertFalse(actionMode().getMenu().findItem(R.id.m_renameFile).isVisible());

        longPress("a.txt");
        longPress("b.zip");
        // Long pressing both rows again deselects them; at zero the action mode ends and its field
        // is null.
        assertNull(actionMode());
        assertEquals(0, fm().getListView().getCheckedItemCount());

        clickMenu(main(), R.id.m_select_all);
        assertEquals("3", actionMode().getTitle().toString());
    }

    @Test
    public void renamesAndDeletesAfterConfirmation() throws Exception {
        Path dir = folder("rename");
        openConnection(remote("FTP", "rename"));
        waitForNames("a.txt", "b.zip", "docs");
        longPress("a.txt");
        action(R.id.m_renameFile);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.newFileName)).setText("renamed.txt");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForNames("b.zip", "docs", "renamed.txt");

        longPress("docs");
        action(R.id.m_deleteFile);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(Files.exists(dir.resolve("docs")));
        action(R.id.m_deleteFile);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForNames("b.zip", "renamed.txt");
        assertFalse(Files.exists(dir.resolve("docs")));
    }

    @Test
    public void renamingToItsOwnFolderOrAParentChangesNothing() throws Exception {
        Path dir = folder("keep");
        openConnection(local(dir));
        waitForNames("a.txt", "b.zip", "docs");
        for (String target : new String[]{"", ".", ".."}) {
            // The current task is kept so that the wait below needs a new, finished load;
            // otherwise the old listing would pass at once.
            Object listing = adapter().getConnectionTask();
            longPress("a.txt");
            action(R.id.m_renameFile);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.newFileName)).setText(target);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> adapter().getConnectionTask() != listing && settled(adapter()));
            // An empty name, "." and ".." each leave the listing as it was, and the last check
            // shows that docs kept its contents.
            assertEquals(Arrays.asList("a.txt", "b.zip", "docs"), names());
        }
        assertTrue(Files.exists(dir.resolve("docs/inner.txt")));
    }

    static int indicatorColor(String name) {
        View indicator = row(names().indexOf(name)).findViewById(R.id.colorIndicator);
        // A row with no copy or cut mark has a hidden indicator and reads as 0.
        return indicator.getVisibility() == View.VISIBLE
                ? ((android.graphics.drawable.ColorDrawable) indicator.getBackground()).getColor() : 0;
    }

    @Test
    public void copyAndCutPasteIntoAnotherFolder() throws Exception {
        Path dir = folder("paste");
        // Each nested file holds its own relative path as content, so every copy can be checked
        // byte for byte after the paste.
        for (String nested : new String[]{"docs/sub/x.txt", "docs/y.txt", "docs/zsub/z.txt", "docs/zz.txt"}) {
            Files.createDirectories(dir.resolve(nested).getParent());
            Files.write(dir.resolve(nested), nested.getBytes());
        }
        openConnection(local(dir));
        waitForNames("a.txt", "b.zip", "docs");
        longPress("docs");
        longPress("b.zip");
        action(R.id.m_copyFile);
        waitForNames("a.txt", "b.zip", "docs");
        // Copying marks the selected rows green without changing the listing; a.txt was not
        // selected and has no mark.
        assertEquals(android.graphics.Color.GREEN, indicatorColor("docs"));
        assertEquals(0, indicatorColor("a.txt"));
        Files.createDirectories(dir.resolve("target"));
        clickMenu(main(), R.id.m_refresh);
        waitForNames("a.txt", "b.zip", "docs", "target");
        tap("target");
        // The new target folder is empty.
        waitForNames();
        clickMenu(main(), R.id.m_pasteFile);
        waitForNames("b.zip", "docs");
        // The copy is recursive: docs arrives with every nested file, and b.zip is still present
        // in the source.
        assertEquals("inner", new String(Files.readAllBytes(dir.resolve("target/docs/inner.txt"))));
        for (String nested : new String[]{"docs/sub/x.txt", "docs/y.txt", "docs/zsub/z.txt", "docs/zz.txt"}) {
            assertEquals(nested, new String(Files.readAllBytes(dir.resolve("target").resolve(nested))));
        }
        assertTrue(Files.exists(dir.resolve("b.zip")));

        clickMenu(main(), R.id.m_back);
        waitForNames("a.txt", "b.zip", "docs", "target");
        longPress("a.txt");
        action(R.id.m_cutFile);
        waitForNames("a.txt", "b.zip", "docs", "target");
        // Cut marks the row red instead of green.
        assertEquals(android.graphics.Color.RED, indicatorColor("a.txt"));
        tap("target");
        waitForNames("b.zip", "docs");
        clickMenu(main(), R.id.m_pasteFile);
        waitForNames("a.txt", "b.zip", "docs");
        // The source is deleted after the paste, possibly after the listing has loaded, so the
        // test waits for it to disappear.
        waitUntil(() -> !Files.exists(dir.resolve("a.txt")));
        assertEquals(2048, Files.size(dir.resolve("target/a.txt")));
    }

    @Test
    public void cancelStopsACopy() throws Exception {
        Path dir = folder("cancel");
        // 1 MiB, i.e. 1,048,576 bytes, which must equal the maximum of the progress dialog.
        Files.write(dir.resolve("big.bin"), new byte[1024 * 1024]);
        Files.createDirectories(dir.resolve("target"));
        Connection connection = remote("FTP", "cancel");
        connection.setLogin("slow");
        openConnection(connection);
        waitForNames("a.txt", "b.zip", "big.bin", "docs", "target");
        longPress("big.bin");
        action(R.id.m_copyFile);
        waitForNames("a.txt", "b.zip", "big.bin", "docs", "target");
        tap("target");
        waitForNames();
        clickMenu(main(), R.id.m_pasteFile);
        // The test waits until bytes are actually moving, so the cancel below interrupts a running
        // transfer and not one still being set up.
        waitUntil(() -> {
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            return progress instanceof android.app.ProgressDialog && progress.isShowing()
                    && ((android.app.ProgressDialog) progress).getProgress() > 0;
        });
        android.app.ProgressDialog progress = (android.app.ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1024 * 1024, progress.getMax());
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> settled(adapter()) && !progress.isShowing());
        // The fixed pause lets any writes still in flight land; a file shorter than 1 MiB then
        // shows that the copy stopped early.
        Thread.sleep(1000);
        assertTrue(Files.size(dir.resolve("target/big.bin")) < 1024 * 1024);
    }

    @Test
    public void movesFilesToAnotherSavedConnection() throws Exception {
        Path dir = folder("move");
        folder("move-target");
        Connection target = remote("SFTP", "move-target");
        // The saved target has a wrong password, so the correct one has to come from the prompt.
        target.setPassword("wrong");
        new ConnectionDAO(RuntimeEnvironment.getApplication()).insertConnection(target);
        // Password prompting is off while the local connection opens and turned on before the
        // move, so only the move asks for a password.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("use_pre_auth_password", false).commit();
        openConnection(local(dir));
        waitForNames("a.txt", "b.zip", "docs");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("use_pre_auth_password", true).commit();
        longPress("a.txt");
        action(R.id.m_moveFile);
        waitForNames("a.txt", "b.zip", "docs");
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Only the one saved connection is offered as a target.
        assertEquals(1, pick.getListView().getAdapter().getCount());
        shadowOf(pick).clickOnItem(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(ask).getView()).getChildAt(0)).setText(SshServerFixture.PASSWORD);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog paths = ShadowAlertDialog.getLatestAlertDialog();
        ListView folders = (ListView) paths.findViewById(R.id.fm_dialog_list);
        FileSystemAdapter picker = (FileSystemAdapter) folders.getAdapter();
        waitUntil(() -> picker.getCount() == 4 && settled(picker));
        int docs = 0;
        // The position of docs is searched for, not assumed, because the picker may order its
        // entries differently.
        while (!picker.getItem(docs).name.equals("docs")) {
            docs++;
        }
        folders.performItemClick(null, docs, 0);
        waitUntil(() -> folders.getAdapter().getCount() == 2 && settled((FileSystemAdapter) folders.getAdapter()));
        paths.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !paths.isShowing());
        assertEquals(main().getString(R.string.suc_copied), ShadowToast.getTextOfLatestToast());
        // The file lands in the chosen remote subfolder with its full 2048 bytes.
        assertEquals(2048, Files.size(files.root.resolve("move-target/docs/a.txt")));
    }

    @Test
    public void noOtherFileConnectionsIsSaid() throws Exception {
        // The only saved connection is SSH, which is not a file connection, so the move finds no
        // target.
        saveConnection("ssh", "SSH", "u", "p", "127.0.0.1", 22);
        openConnection(local(folder("alone")));
        waitForNames("a.txt", "b.zip", "docs");
        longPress("a.txt");
        action(R.id.m_moveFile);
        assertEquals(main().getString(R.string.no_saved_connections),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void disconnectAndExit() throws Exception {
        // folder() returns the path, and its last element is the name that remote() needs.
        openConnection(remote("FTP", folder("leave").getFileName().toString()));
        waitForNames("a.txt", "b.zip", "docs");
        clickMenu(main(), R.id.m_disconnect);
        idle();
        // After a disconnect, a placeholder fragment tagged noActiveConnections replaces the file
        // manager.
        assertNotNull(main().getSupportFragmentManager().findFragmentByTag("noActiveConnections"));
        assertNull(fm());

        openConnection(local(folder("leave2")));
        waitForNames("a.txt", "b.zip", "docs");
        clickMenu(main(), R.id.m_exit);
        assertTrue(main().isFinishing());
    }
}
