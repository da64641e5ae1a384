/*
 * Runs delete, rename, create and selection-for-copy on the adapter's current directory on a
 * background thread, chosen by params[0]. The remaining params are display names, converted back
 * with getFileNameInEncReverse before they are resolved. Each failure publishes the error signal
 * with the exception message, which onProgressUpdate shows as a toast. onPostExecute calls
 * showFS(null) after every action; only the copy action returns a list, the others return null.
 */
package org.nortavik.unixadmin.util;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.nortavik.filebrowser.FileSystemAdapter;

public class RemoteFileWorker extends AsyncTask<String, String, List<FileObject>> {
    private final FileSystemAdapter remoteFileSystemAdapter;

    public RemoteFileWorker(FileSystemAdapter remoteFileSystemAdapter) {
        this.remoteFileSystemAdapter = remoteFileSystemAdapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        remoteFileSystemAdapter.getFileFragment().openProgressBar(true);
    }

    @Override
    protected List<FileObject> doInBackground(String... params) {
        List<FileObject> result = new ArrayList<FileObject>();
        // AllFileSelector removes a folder together with everything inside it; a failed name is
        // reported and the loop goes on to the next.
        if (params[0].equals(Data.DELETE_ACTION)) {
            for (int i = 1; i < params.length; i++) {
                String fileName = remoteFileSystemAdapter.getFileNameInEncReverse(params[i]);
                try {
                    remoteFileSystemAdapter.getCurrentDir().resolveFile(fileName).delete(new AllFileSelector());
                } catch (Throwable e) {
                    publishProgress(Data.PROGRESS_ERROR_SIGNAL,e.getMessage());
                    Log.e("","",e);
                }
            }
        } else if (params[0].equals(Data.RENAME_ACTION)) {
            try {
                FileObject fileToRename = remoteFileSystemAdapter.getCurrentDir().
                        resolveFile(remoteFileSystemAdapter.getFileNameInEncReverse(params[1]));
                FileObject newFileObj = remoteFileSystemAdapter.getCurrentDir()
                        .resolveFile(remoteFileSystemAdapter.getFileNameInEncReverse(params[2]));
                // The move happens only when the source exists and the target is allowed and is
                // not a folder that holds the source. Otherwise nothing is reported.
                if (fileToRename.exists() && fileToRename.canRenameTo(newFileObj)
                        && !fileToRename.getName().isAncestor(newFileObj.getName())) {
                    fileToRename.moveTo(newFileObj);
                }
            } catch (Throwable e) {
                publishProgress(Data.PROGRESS_ERROR_SIGNAL,e.getMessage());
                Log.e("","",e);
            }
        } else if (params[0].equals(Data.CREATE_ACTION)) {
            try {
                FileObject toCreate = remoteFileSystemAdapter.getCurrentDir().
                        resolveFile(remoteFileSystemAdapter.getFileNameInEncReverse(params[1]));
                // params[2] picks a file for Data.CREATE_FILE; any other value creates a folder.
                if (params[2].equals(Data.CREATE_FILE)) {
                    toCreate.createFile();
                } else {
                    toCreate.createFolder();
                }
            } catch (Throwable e) {
                publishProgress(Data.PROGRESS_ERROR_SIGNAL,e.getMessage());
                Log.e("","",e);
            }
        } else if (params[0].equals(Data.COPY_ACTION)) {
            // Only resolves the named entries and returns them; no data is copied here, and a name
            // that fails to resolve is reported and left out.
            for (int i = 1; i < params.length; i++) {
                try {
                    result.add(remoteFileSystemAdapter.getCurrentDir().
                            resolveFile(remoteFileSystemAdapter.
                                    getFileNameInEncReverse(params[i])));
                } catch (Throwable e) {
                    publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.getMessage());
                    Log.e("", "", e);
                }
            }
            return result;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only error signals produce a toast; other progress values are ignored.
        if (Data.PROGRESS_ERROR_SIGNAL.equals(values[0])) {
            Toast.makeText(remoteFileSystemAdapter.getContext(), values[1], Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPostExecute(List<FileObject> fo) {
        super.onPostExecute(fo);
        remoteFileSystemAdapter.showFS(null);
    }
}
