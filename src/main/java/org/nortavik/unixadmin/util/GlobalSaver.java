/*
 * An Application subclass that holds process-wide state shared between screens: the current file
 * system adapter, the multi-choice helper, the terminal task, sort settings and build flags. On
 * start it sets the temp folder path on external storage, creates the folder, and starts a
 * BugSense session when isProd is true. On terminate or low memory it disconnects the adapter,
 * cancels the terminal task and tries to remove the temp folder.
 */
package org.nortavik.unixadmin.util;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.nortavik.filebrowser.FileSystemAdapter;
import org.nortavik.filebrowser.comparator.MultiChoiceImpl;

public final class GlobalSaver extends Application {
    /**
     * Kept for the whole process; setSortFields replaces the list reference rather than copying
     * into it.
     */
    private List<Integer> sortFields = new ArrayList<Integer>();
    private boolean isAscending;
    private FileSystemAdapter mFileSystemAdapter;
    private MultiChoiceImpl mMultiChoice;
    private AsyncTask<Connection, CharSequence, Void> terminalTask;

    private boolean isPremium = false;
    private boolean isProd = true;
    private boolean isAmazon = false;

    /**
     * Public and set in onCreate, so it is null before onCreate runs. RemoteFilePaster reads it to
     * place files copied for editing.
     */
    public String TEMP_FOLDER;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(this.getClass().getName(), "App has been started");
        // For example, with external storage at /storage/emulated/0 this becomes
        // /storage/emulated/0/.unixadmin.
        TEMP_FOLDER = Environment.getExternalStorageDirectory() + "/.unixadmin";
        createTempDir();
        if (isProd) {
            BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onTerminate() {
        super.onTerminate();
        Log.i(this.getClass().getName(), "onTerminate");
        release();
        removeTempDir();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(this.getClass().getName(), "onLowMemory");
        // Low memory gets the same cleanup as termination: connections are released and the temp
        // folder is dropped.
        release();
        removeTempDir();
    }

    @SuppressWarnings("deprecation")
    public void release() {
        if (mFileSystemAdapter != null) {
            mFileSystemAdapter.disconnect();
        }
        if (terminalTask != null) {
            // cancel(false) does not interrupt a running doInBackground; the task only learns of
            // it through isCancelled.
            terminalTask.cancel(false);
        }
        Log.i(this.getClass().getName(), "App has been finished");

    }

    private void createTempDir() {

        File direct = new File(TEMP_FOLDER);

        if (!direct.exists()) {
            // mkdir creates only the last path segment, so the external storage directory must
            // already exist.
            direct.mkdir();
        }
    }

    private void removeTempDir() {
        File direct = new File(TEMP_FOLDER);

        if (direct.exists()) {
            // File.delete removes a directory only when it is empty.
            direct.delete();
        }
    }


    public FileSystemAdapter getFileSystemAdapter() {
        return mFileSystemAdapter;
    }

    public void setFileSystemAdapter(FileSystemAdapter fileSystemAdapter) {
        this.mFileSystemAdapter = fileSystemAdapter;
    }

    public MultiChoiceImpl getMultiChoice() {
        return mMultiChoice;
    }

    public void setMultiChoice(MultiChoiceImpl multiChoice) {
        this.mMultiChoice = multiChoice;
    }


    public AsyncTask<Connection, CharSequence, Void> getTerminalConnectionTask() {
        return terminalTask;
    }

    public void setTerminalConnectionTask(AsyncTask<Connection, CharSequence, Void> terminalConnectionTask) {
        this.terminalTask = terminalConnectionTask;
    }

    public List<Integer> getSortFields() {
        return sortFields;
    }

    public void setSortFields(List<Integer> sortFields) {
        this.sortFields = sortFields;
    }

    public boolean isAscending() {
        return isAscending;
    }

    public void setAscending(boolean ascending) {
        isAscending = ascending;
    }

    public boolean isAmazon() {
        return isAmazon;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }

    public boolean isProd() {
        return isProd;
    }
}
