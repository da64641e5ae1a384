/*
 * Exercises the in-app editor and the external-editor path against the servers and file tree that
 * FileManagerTest sets up, reused through its static start, stop and disconnect methods. Each test
 * writes a.txt into its own folder, opens that folder through a connection and taps the file. It
 * then takes the intent the main screen started and builds an EditFileActivity from it while
 * pausing the main screen. Results are checked on disk, in toasts and in the editor's menu, and
 * looping tests resume the main screen and disconnect before each next round.
 */
package org.nortavik.unixadmin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavik.unixadmin.AppTestSupport;
import org.nortavik.unixadmin.FileServersFixture;
import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.SshServerFixture;
import org.nortavik.unixadmin.util.Connection;
import org.nortavik.unixadmin.util.Data;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EditorTest extends AppTestSupport {

    @BeforeClass
    public static void startServers() throws Exception {
        // Shares FileManagerTest's servers and fixture root instead of starting a second set.
        FileManagerTest.startServers();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        FileManagerTest.stopServers();
    }

    @After
    public void disconnect() throws Exception {
        // A throwaway FileManagerTest instance is used only to run its disconnect step after each
        // test.
        new FileManagerTest().disconnect();
    }

    /**
     * Each test passes its own folder name, so files from different tests never collide in the
     * shared root.
     */
    private static Path file(String folder, String content) throws Exception {
        Path dir = Files.createDirectories(FileManagerTest.files.root.resolve(folder));
        Path file = dir.resolve("a.txt");
        Files.write(file, content.getBytes());
        return file;
    }

    private static void open(Connection connection) throws Exception {
        openConnection(connection);
        FileManagerTest.waitForNames("a.txt");
        // Toasts are cleared before the tap, so waitForToast only matches toasts that the tap
        // caused.
        ShadowToast.reset();
        FileManagerTest.tap("a.txt");
    }

    private static ActivityController<EditFileActivity> editorController;

    private static EditFileActivity editor() throws Exception {
        // Waits for the main screen to start an activity, then consumes that intent, so a later
        // check for a next started activity sees null.
        waitUntil(() -> shadowOf(main()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main()).getNextStartedActivity();
        editorController = Robolectric.buildActivity(EditFileActivity.class, intent).setup();
        // The main screen is paused as if the editor had come in front of it, and tests call
        // controller.resume before reopening the file manager.
        controller.pause();
        return editorController.get();
    }

    /** True while this process, the servers included, holds the file open. */
    private static boolean heldOpen(Path file) throws Exception {
        // Linux-specific: lists this process's descriptors under /proc/self/fd and compares each
        // link target with the real path, so opens held by the in-process servers count too.
        Path real = file.toRealPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (IOException e) {
                    return false; // closed while listed
                }
            });
        }
    }

    private static EditText area(Activity editor) {
        return (EditText) editor.findViewById(R.id.edit_file_text_area);
    }

    private static void waitForToast(int text) throws Exception {
        String expected = main().getString(text);
        // Matched with contains, so a toast that adds detail around the expected text still
        // counts.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(expected));
    }

    @Test
    public void editsAndSavesBackOverSftpFtpAndLocal() throws Exception {
        for (String protocol : new String[]{"SFTP", "FTP", "Local FS"}) {
            Path file = file("edit-" + protocol.charAt(0), "hello");
            // SFTP and FTP reach the folder through the servers by its name, while Local FS opens
            // the directory directly.
            open(protocol.equals("Local FS") ? FileManagerTest.local(file.getParent())
                    : FileManagerTest.remote(protocol, file.getParent().getFileName().toString()));
            EditFileActivity editor = editor();
            assertEquals("a.txt", ((TextView) editor.findViewById(R.id.edit_file_name)).getText().toString());
            assertEquals("hello", area(editor).getText().toString());
            assertTrue(menuItemVisible(editor, R.id.m_saveFile));
            // The editor must have finished reading and released the file before the text is
            // changed.
            waitUntil(() -> !heldOpen(file));
            area(editor).setText("changed in " + protocol);
            // turned while open, the editor keeps the edited text and the file it saves to
            editor = editorController.recreate().get();
            clickMenu(editor, R.id.m_saveFile);
            // The file is polled because the write may finish after the menu click returns.
            waitUntil(() -> new String(Files.readAllBytes(file)).equals("changed in " + protocol));
            waitForToast(R.string.file_saved);
            controller.resume();
            disconnect();
        }
    }

    @Test
    public void aFailedSaveIsReported() throws Exception {
        Path file = file("save-fails", "text");
        open(FileManagerTest.remote("SFTP", "save-fails"));
        EditFileActivity editor = editor();
        // the folder is replaced by a plain file, so the edited file cannot be written back
        Files.delete(file);
        Files.delete(file.getParent());
        Files.write(file.getParent(), new byte[0]);
        clickMenu(editor, R.id.m_saveFile);
        waitForToast(R.string.error_during_file_saving);
        // Shows that the failure came from the blocked path and that no save recreated the folder.
        assertTrue(Files.isRegularFile(file.getParent()));
    }

    @Test
    public void aWebdavUploadThatTheServerRefusesIsReported() throws Exception {
        Path file = file("dav", "text");
        open(FileManagerTest.remote("WebDAV", "dav"));
        EditFileActivity editor = editor();
        // Made read-only after opening, so the editor still offers Save and it is the server's
        // refusal that fails.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("r--r--r--"));
        area(editor).setText("changed");
        clickMenu(editor, R.id.m_saveFile);
        waitForToast(R.string.error_during_file_saving);
        // At most one toast: the refusal is reported once, and the file below keeps its old
        // contents.
        assertFalse(ShadowToast.shownToastCount() > 1);
        assertEquals("text", new String(Files.readAllBytes(file)));
    }

    @Test
    public void readOnlyFilesOpenWithoutSave() throws Exception {
        Path file = file("read-only", "fixed");
        // Made read-only before opening, so the app warns with unwritable_file and the editor
        // opens without Save.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("r--r--r--"));
        open(FileManagerTest.remote("SFTP", "read-only"));
        waitForToast(R.string.unwritable_file);
        EditFileActivity editor = editor();
        assertFalse(menuItemVisible(editor, R.id.m_saveFile));
        // Appending through the Editable leaves the text unchanged, which shows that the area
        // refuses edits.
        area(editor).getText().append("typed");
        assertEquals("fixed", area(editor).getText().toString());

        // The read-only state and the file name both survive recreation.
        editor = editorController.recreate().get();
        assertFalse(menuItemVisible(editor, R.id.m_saveFile));
        assertEquals("a.txt", ((TextView) editor.findViewById(R.id.edit_file_name)).getText().toString());
    }

    @Test
    public void tooBigOrUnreadableFilesDoNotOpen() throws Exception {
        Path big = file("too-big", "");
        try (RandomAccessFile raf = new RandomAccessFile(big.toFile(), "rw")) {
            // One byte over Data.MAX_FILE_SIZE, the smallest size that must be refused.
            raf.setLength(Data.MAX_FILE_SIZE + 1);
        }
        open(FileManagerTest.local(big.getParent()));
        waitForToast(R.string.to_big_file);
        FileManagerTest.waitForNames("a.txt");
        assertEquals(null, shadowOf(main()).getNextStartedActivity());
        disconnect();

        Path secret = file("unreadable", "x");
        // With no permissions at all, the SFTP server cannot read the file.
        Files.setPosixFilePermissions(secret, PosixFilePermissions.fromString("---------"));
        open(FileManagerTest.remote("SFTP", "unreadable"));
        waitForToast(R.string.unreadable_file);
        assertEquals(null, shadowOf(main()).getNextStartedActivity());
    }

    private static void registerTextViewer() {
        // Registers a viewer activity for VIEW text/plain in the shadow package manager, so that
        // an external handler for text exists.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // With this preference on, tapping a file leads to the type dialog that pickTextType
        // answers.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_external_editor", true).commit();
    }

    /** The file type dialog, which may stand behind the progress dialog of the relisting. */
    private static AlertDialog typeDialog() {
        // ProgressDialog is an AlertDialog subclass, hence the explicit exclusion, and the last
        // matching dialog still showing is returned.
        AlertDialog found = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog) && dialog instanceof AlertDialog) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    private static Intent pickTextType() throws Exception {
        waitUntil(() -> typeDialog() != null);
        shadowOf(typeDialog()).clickOnItem(0);
        Intent view = shadowOf(main()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/*", view.getType());
        return view;
    }

    @Test
    public void externalEditorRoundTripCopiesTheFileBack() throws Exception {
        registerTextViewer();
        Path file = file("external", "remote text");
        open(FileManagerTest.remote("SFTP", "external"));
        Intent view = pickTextType();
        File temp = new File(view.getData().getPath());
        // A remote file is downloaded into the app's temp folder under its own name and handed to
        // the viewer by file path.
        assertEquals(new File(app().TEMP_FOLDER, "a.txt"), temp);
        // a file:// URI and external storage without a runtime permission request fit targets below 23
        assertEquals("file", view.getData().getScheme());
        assertTrue(main().getApplicationInfo().targetSdkVersion < android.os.Build.VERSION_CODES.M);
        assertEquals("remote text", new String(Files.readAllBytes(temp.toPath())));

        controller.pause();
        Files.write(temp.toPath(), "edited outside".getBytes());
        // the main screen may be recreated while the other app edits
        controller.recreate();
        // A RESULT_OK for the VIEW intent must make the app copy the edited temp file back, which
        // the wait below checks on the server side.
        shadowOf(main()).receiveResult(view, Activity.RESULT_OK, null);
        controller.resume();
        waitUntil(() -> new String(Files.readAllBytes(file)).equals("edited outside"));
    }

    @Test
    public void externalEditorOpensLocalFilesInPlace() throws Exception {
        registerTextViewer();
        Path file = file("external-local", "local text");
        open(FileManagerTest.local(file.getParent()));
        Intent view = pickTextType();
        // A local file is handed to the viewer at its own path, with no temp copy.
        assertEquals(file.toString(), view.getData().getPath());
    }

    @Test
    public void backHomeAndExitLeaveTheEditor() throws Exception {
        file("leave-editor", "x");
        // Back, the action bar's home and Exit must each finish the editor.
        for (int item : new int[]{R.id.m_back, android.R.id.home, R.id.m_exit}) {
            open(FileManagerTest.local(FileManagerTest.files.root.resolve("leave-editor")));
            EditFileActivity editor = editor();
            if (item == android.R.id.home) {
                // Home is passed straight to onOptionsItemSelected as a RoboMenuItem instead of
                // going through clickMenu.
                editor.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(item));
            } else {
                clickMenu(editor, item);
            }
            assertTrue(editor.isFinishing());
            // Resuming the main screen and disconnecting return the state to where the next round
            // can open the folder again.
            controller.resume();
            disconnect();
        }
    }
}
