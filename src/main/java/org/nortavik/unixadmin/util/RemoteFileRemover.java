/*
 * A background task that deletes each given file or folder with everything under it, shows
 * failures as toasts, and refreshes the listing when done.
 */
package org.nortavik.unixadmin.util;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.nortavik.filebrowser.FileSystemAdapter;

public class RemoteFileRemover extends AsyncTask<FileObject, String, Void> {
    private final FileSystemAdapter remoteFSAdapter;

    public RemoteFileRemover(FileSystemAdapter remoteFileSystemAdapter) {
        this.remoteFSAdapter = remoteFileSystemAdapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        remoteFSAdapter.getFileFragment().openProgressBar(true);
    }

    // automatically done on worker thread (separate from UI thread)
    protected Void doInBackground(FileObject... params) {
        for (FileObject file : params) {
            try {
                // AllFileSelector selects the file itself and all its descendants, so folders are
                // removed recursively. A failure on one parameter is reported, and the loop goes
                // on to the next.
                file.delete(new AllFileSelector());
            } catch (Throwable e) {
                publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.getMessage());
                Log.e("", "", e);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only error signals are ever published here, with the message in values[1].
        if (Data.PROGRESS_ERROR_SIGNAL.equals(values[0])) {
            Toast.makeText(
                    remoteFSAdapter.getContext(),
                    values[1],
                    Toast.LENGTH_LONG).show();
        }

    }

    // can use UI thread here
    protected void onPostExecute(final Void v) {
        super.onPostExecute(v);
        // Refreshes the listing once every parameter has been tried, whether or not some failed.
        remoteFSAdapter.showFS(null);
    }
}
