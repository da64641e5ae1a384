/*
 * Hosts the main screen: a sliding pane with the connection list beside a fragment container that
 * shows a placeholder, a file manager or a terminal for the chosen connection. Picking a
 * connection sends SSH and TELNET to TerminalFragment and every other protocol to
 * FileManagerFragment. File edits go either to EditFileActivity or to an outside app, and an
 * outside app's result is pasted back through the file manager's adapter. Connection and edit
 * state live in fields that are written to the saved bundle and read back in onCreate, from that
 * bundle or from intent extras. Billing, ads, analytics and a timed help prompt are set up
 * alongside.
 */
package org.nortavik.unixadmin.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.amazon.device.ads.AdRegistration;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.VFS;
import org.nortavik.unixadmin.AboutDialog;
import org.nortavik.unixadmin.NoActiveConnectionsFragment;
import org.nortavik.unixadmin.PaneListener;
import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.billing.util.BillingHelper;
import org.nortavik.unixadmin.util.ActivityHelper;
import org.nortavik.unixadmin.util.Cancelable;
import org.nortavik.unixadmin.util.Connection;
import org.nortavik.unixadmin.util.Data;
import org.nortavik.unixadmin.util.GlobalSaver;
import org.nortavik.unixadmin.util.MimeUtils;

public class MainActivity extends ActionBarActivity implements ConnectionListFragment.OnItemSelectedListener,
        AddNewConnectionFragment.ConnectionListInitialize {
    /**
     * Two days in milliseconds: 2 × 24 × 3600 × 1000 = 172,800,000. showDialogWithHelpAsk adds it
     * to the time the help prompt was last shown.
     */
    public static final int TWO_DAYS = 172800000;
    private static String TAG = "MainActivity";
    ActivityHelper activityHelper;
    private SlidingPaneLayout slidingPaneLayout;
    private AboutDialog aboutDialog;
    private BillingHelper billingHelper;
    private boolean doubleBackToExitPressedOnce;
    private Connection currentConnection;
    /**
     * Request code given to startActivityForResult for an outside editor; onActivityResult matches
     * on it to upload the edited file.
     */
    private int reqCodeForFileEdit = 13123;
    /**
     * Local path handed to the outside editor, resolved through VFS when that editor returns.
     */
    private String editedFileName;
    /**
     * The file fields hold the last values passed to openFileEditFragment so that
     * onSaveInstanceState and recreate() can carry them across a restart.
     */
    private String fileContent;
    private boolean isReadableOnly;
    private String fileName;
    private String encoding;
    public static InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(getClass().getName(), "onCreate");
        super.onCreate(savedInstanceState);
        initActionBar();
        // finish() only queues the close, so the rest of onCreate still runs when the EXIT extra
        // is set.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
        activityHelper = new ActivityHelper(this);
        setContentView(R.layout.activity_main);
        billingHelper = new BillingHelper(this, activityHelper);
        billingHelper.prepareBillingForGp();
        // With no saved state, the intent extras are used instead; the pre-Honeycomb path in
        // recreate() passes its state this way.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        if (savedInstanceState != null) {
            // If no connection is stored it stays null, which later shows the placeholder fragment
            // and opens the pane.
            currentConnection = (Connection) savedInstanceState.getSerializable(Data.CONNECTION);
            fileContent = savedInstanceState.getString(Data.FILE_CONTENT);
            isReadableOnly = savedInstanceState.getBoolean(Data.IS_READ_ONLY);
            // Keys "file_name;" and "encoding;" include the trailing semicolon;
            // onSaveInstanceState and recreate() use the same Data constants.
            fileName = savedInstanceState.getString(Data.FILE_NAME);
            encoding = savedInstanceState.getString(Data.ENCODING);
            editedFileName = savedInstanceState.getString(Data.EDITED_FILE_NAME);
        }
        // The placeholder goes in only when no connection was restored and no fragment tagged
        // "work_connection" is present, so a restored working screen is not replaced.
        if ((savedInstanceState == null || currentConnection == null) &&
                getSupportFragmentManager().findFragmentByTag("work_connection") == null) {
            setNoActiveConnectionsFragment();
        }
        showDialogWithHelpAsk();
        // Runs after showDialogWithHelpAsk, so the "is_first_start" flag that gates the help
        // dialog is still unset on the very first launch.
        checkIfFirstStart();
        buildAboutDialog();
        initSlidingPane();
        initAds();
    }

    /**
     * Ad setup runs only for the Amazon build; testing and logging are on exactly when isProd() is
     * false.
     */
    private void initAds() {
        if (((GlobalSaver) getApplication()).isAmazon()) {
            AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
            AdRegistration.enableTesting(!((GlobalSaver) getApplication()).isProd());
            AdRegistration.enableLogging(!((GlobalSaver) getApplication()).isProd());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        billingHelper.onActivityResume();
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * With no active connection, the pane opens after a 200 ms delay so the connection list is
     * shown first.
     */
    private void initSlidingPane() {
        slidingPaneLayout = (SlidingPaneLayout) findViewById(R.id.container);
        slidingPaneLayout.setPanelSlideListener(new PaneListener(this));
        // Alpha 245 of 255 with near-black RGB, so the covered content is almost fully darkened
        // while the pane is open.
        slidingPaneLayout.setSliderFadeColor(Color.argb(245, 3, 3, 3));
        if (currentConnection == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    slidingPaneLayout.openPane();
                }
            }, 200);
        }
    }

    private void buildAboutDialog() {
        aboutDialog = new AboutDialog(this);
        aboutDialog.setTitle(R.string.about_program);
    }

    private void setNoActiveConnectionsFragment() {
        NoActiveConnectionsFragment noActiveConnections = new NoActiveConnectionsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                noActiveConnections, "noActiveConnections").commit();
    }

    @Override
    public void onConnectionSelected(Connection connection) {
        slidingPaneLayout.closePane();
        Bundle b = new Bundle();
        b.putSerializable(Data.CONNECTION, connection);
        b.putBoolean(Data.IS_NEW_CONNECTION, true);
        if (activityHelper.checkIfNetworkEnabled(connection.getProtocol())) {
            // Any protocol other than SSH and TELNET, compared ignoring case, is treated as
            // file-based. Before the file manager replaces the container, any terminal task stored
            // on the application is cancelled and cleared.
            if (!connection.getProtocol().equalsIgnoreCase("SSH") && !connection.getProtocol().equalsIgnoreCase("TELNET")) {
                // kill last task if exist
                if (((GlobalSaver) getApplication()).getTerminalConnectionTask() != null) {
                    ((GlobalSaver) getApplication()).getTerminalConnectionTask().cancel(false);
                    ((GlobalSaver) getApplication()).setTerminalConnectionTask(null);
                }
                openFileManagerFragment(b);
            } else {
                openTerminal(b);
            }
            currentConnection = connection;
        }
    }

    /**
     * Ends the activity; onBackPressed calls it on the second Back press.
     */
    public void releaseAll() {
        Log.i(getClass().getName(), "releaseAll");
        finish();
    }

    /**
     * Swaps in the file manager under the tag "fmFragmentTag". The swap goes on the back stack
     * only when the "use_back_btn" preference is on, and that entry is what lets onBackPressed
     * hand Back to the file manager.
     */
    private void openFileManagerFragment(Bundle attr) {
        FileManagerFragment fileManagerFragment = new FileManagerFragment();
        fileManagerFragment.setArguments(attr);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fileManagerFragment, "fmFragmentTag");
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_back_btn", false)) {
            transaction.addToBackStack(Data.FM_BACK_STACK_NAME);
        }
        transaction.commit();
    }

    private void openTerminal(Bundle attr) {
        TerminalFragment terminalFragment = new TerminalFragment();
        terminalFragment.setArguments(attr);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The terminal swap is not put on the back stack.
        transaction.replace(R.id.fragment_container, terminalFragment, "terminalFragmentTag");
        transaction.commit();
    }

    /**
     * Stores the file details in fields first, so they survive in the saved state. It then either
     * asks for a file type for an outside app or opens the built-in editor.
     */
    public void openFileEditFragment(String content, boolean isReadableOnly, String fileName, String encoding, Boolean externalEditor) {
        this.fileContent = content;
        this.isReadableOnly = isReadableOnly;
        this.fileName = fileName;
        this.encoding = encoding;
        if (externalEditor) {
            activityHelper.showSelectFileTypeDialog(fileName);
        } else {
            openEditFileInInternal(content, isReadableOnly, fileName, encoding);
        }
    }

    public void openFileInExternalEditor(String fileName, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mimeType == null) {
            // With no type given, it is guessed from the text after the last dot, so
            // "/sdcard/notes.txt" gives "txt". With no dot, lastIndexOf returns -1 and
            // substring(0) passes the whole path.
            mimeType = MimeUtils.guessMimeTypeFromExtension(fileName.substring((fileName.lastIndexOf('.') + 1)));
        }
        Log.d(TAG, "mime type - " + mimeType);
        intent.setDataAndType(Uri.fromFile(new File(fileName)), mimeType);

        FileManagerFragment fileManagerFragment = (FileManagerFragment) getSupportFragmentManager().
                findFragmentByTag("fmFragmentTag");
        if (fileManagerFragment != null) {
            fileManagerFragment.setNewConnection(false);
        }
        try {
            startActivityForResult(intent, reqCodeForFileEdit);
            // Recorded only after the launch succeeds, so onActivityResult uploads this path. When
            // no app can handle the intent, a toast shows and the previous value stays.
            editedFileName = fileName;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.no_external_editors), Toast.LENGTH_LONG).show();
        }
    }

    private void openEditFileInInternal(String content, boolean isReadableOnly, String fileName, String encoding) {
        // EditFileActivity receives the file through these four extra keys, which are plain
        // strings rather than Data constants.
        Intent intent = new Intent(this, EditFileActivity.class);
        intent.putExtra("content", content);
        intent.putExtra("is_readable_only", isReadableOnly);
        intent.putExtra("file_name", fileName);
        intent.putExtra("encoding", encoding);
        startActivity(intent);
    }

    @Override
    public void reInitList() {
        // Asks the connection list fragment, if present, to reload its items from the database.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.connection_list);
        if (fragment != null) {
            ((ConnectionListFragment) fragment).reReadItemsFromDb();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The home button toggles the sliding pane; every other item is reported as unhandled.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (slidingPaneLayout.isOpen()) slidingPaneLayout.closePane();
                else slidingPaneLayout.openPane();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back is resolved in order: an open pane closes; otherwise the top back-stack entry
        // decides; with an empty stack, two presses within 2000 ms exit.
        if (slidingPaneLayout.isOpen()) {
            slidingPaneLayout.closePane();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().
                        getBackStackEntryCount() - 1);
                String backStackName = backEntry.getName();
                // Leaving the edit-file entry rebuilds the whole activity instead of popping the
                // entry.
                if (backStackName != null && backStackName.equals(Data.EDIT_FILE_BACK_STACK_NAME)) {
                    recreate();
                } else if (backStackName != null && backStackName.equals(Data.FM_BACK_STACK_NAME) &&
                        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_back_btn", false)) {
                    FileManagerFragment fileManagerFragment = (FileManagerFragment) getSupportFragmentManager().
                            findFragmentByTag("fmFragmentTag");
                    // The file manager gets the first chance to handle Back, and the entry is
                    // popped only when it returns false. If the fragment is not found, the press
                    // does nothing.
                    if (fileManagerFragment != null && !fileManagerFragment.onBackPressed()) {
                        super.onBackPressed();
                    }
                } else {
                    super.onBackPressed();
                }
            } else {
                // releaseAll runs on the second press, which then shows no toast and posts no reset.
                if (doubleBackToExitPressedOnce) {
                    releaseAll();
                    return;
                }
                // The first press sets the flag, and a 2000 ms timer clears it, so a press after
                // that only shows the toast again.
                doubleBackToExitPressedOnce = true;
                Toast exitText = Toast.makeText(this, getString(R.string.back_handler_in_main), Toast.LENGTH_SHORT);
                exitText.setDuration(2000);
                exitText.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    public void openSettings() {
        startActivity(new Intent(this, PrefActivity.class));
    }

    public void openAboutDialog() {
        aboutDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        outState.putSerializable(Data.CONNECTION, currentConnection);
        outState.putString(Data.FILE_CONTENT, fileContent);
        outState.putBoolean(Data.IS_READ_ONLY, isReadableOnly);
        outState.putString(Data.FILE_NAME, fileName);
        outState.putString(Data.ENCODING, encoding);
        outState.putString(Data.EDITED_FILE_NAME, editedFileName);
        TerminalFragment terminalFragment = (TerminalFragment) getSupportFragmentManager().
                findFragmentByTag("terminalFragmentTag");
        // Terminal text is saved only when the fragment and both views exist. The key
        // "temrinal_text" is spelled this way in Data.TERMINAL_TEXT, which recreate() and the
        // terminal use too.
        if (terminalFragment != null && terminalFragment.getTerminal() != null && terminalFragment.getInputConsole() != null) {
            // Both the terminal output and the half-typed command are kept.
            outState.putString(Data.TERMINAL_TEXT, terminalFragment.getTerminal().getText().toString());
            outState.putString(Data.TERMINAL_COMMAND, terminalFragment.getInputConsole().getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    /*method to change state of progress bar*/
    public void openProgressBar(boolean isSetting) {
        Log.i(getClass().getName(), "setProgressBar(" + isSetting + ")");
        activityHelper.openProgressBar(isSetting);
    }

    /*method to change state of progress bar with copying file info*/
    public void openProgressBar(boolean isSetting, String fileName, long fileSize,
                                long progress, Cancelable cancelable) {
        Log.i(getClass().getName(), "setProgressBar(" + isSetting + ")");
        activityHelper.openProgressBar(isSetting, fileName, fileSize, progress, cancelable);
    }

    @Override
    public void onPause() {
        Log.i(getClass().getName(), "onPause");
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by billing, so pass it on
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
        //upload the externally edited file back unless "Local fs" is the current connection
        if (requestCode == reqCodeForFileEdit && !currentConnection.getProtocol().equalsIgnoreCase("Local fs")) {
            try {
                // Resolves the local edited path through VFS and wraps it in a one-item list for
                // the paste call.
                FileObject fileObject = VFS.getManager().resolveFile(editedFileName);
                List<FileObject> fileObjects = new ArrayList<FileObject>();
                fileObjects.add(fileObject);
                // The file is re-pasted through the file manager's shared static adapter, which
                // must exist at this point. A failure is logged and shown.
                FileManagerFragment.savedAdapter.pasteFile(fileObjects, true, currentConnection.getCharset());
            } catch (Throwable e) {
                Log.e(getClass().getName(), editedFileName, e);
                Toast.makeText(this, getString(R.string.error_during_file_saving), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void showDialogWithHelpAsk() {
        // The prompt appears with a chance of one in five, since nextInt(5) returns 0 to 4 and
        // only 1 qualifies. It also needs more than two days since the stored time, a non-premium
        // user and an earlier start. With no stored time, lastShowed is 0, so the time test
        // passes.
        Random random = new Random();
        long lastShowed = getSharedPreferences(Data.ALL, MODE_PRIVATE).getLong(Data.TIME_OF_LAST_HELP_ASKED, 0);
        boolean isNotFirstStart = getSharedPreferences(Data.ALL, MODE_PRIVATE).getBoolean(Data.IS_NOT_FIRST_START, false);
        if (random.nextInt(5) == 1 && (TWO_DAYS + lastShowed) < System.currentTimeMillis() && !((GlobalSaver) getApplication()).isPremium() &&
                isNotFirstStart) {
            activityHelper.showAskHelpDialog(billingHelper);
        }
    }

    public void checkIfFirstStart() {
        // Sets the flag that showDialogWithHelpAsk requires; commit() writes it at once rather
        // than in the background.
        SharedPreferences sharedPreferences = getSharedPreferences(Data.ALL, MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(Data.IS_NOT_FIRST_START, true).commit();
    }

    @Override
    public void recreate() {
        // Before Honeycomb, the restart launches a fresh MainActivity with the state as extras and
        // finishes this one; onCreate reads those extras when there is no saved bundle. Later
        // versions use the platform's recreate, which goes through onSaveInstanceState.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(Data.CONNECTION, currentConnection);
            intent.putExtra(Data.FILE_CONTENT, fileContent);
            intent.putExtra(Data.IS_READ_ONLY, isReadableOnly);
            intent.putExtra(Data.FILE_NAME, fileName);
            intent.putExtra(Data.ENCODING, encoding);
            TerminalFragment terminalFragment = (TerminalFragment) getSupportFragmentManager().
                    findFragmentByTag("terminalFragmentTag");
            if (terminalFragment != null) {
                intent.putExtra(Data.TERMINAL_TEXT, terminalFragment.getTerminal().getText().toString());
                intent.putExtra(Data.TERMINAL_COMMAND, terminalFragment.getInputConsole().getText().toString());
            }
            startActivity(intent);
            finish();
        } else {
            super.recreate();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the billing and activity helpers created in onCreate.
        super.onDestroy();
        Log.i(getClass().getName(), "onDestroy");
        billingHelper.destroy();
        activityHelper.destroy();
    }

    public void setCurrentConnection(Connection currentConnection) {
        this.currentConnection = currentConnection;
    }

    public Connection getCurrentConnection() {
        return currentConnection;
    }

    public SlidingPaneLayout getSlidingPaneLayout() {
        return slidingPaneLayout;
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }
}
