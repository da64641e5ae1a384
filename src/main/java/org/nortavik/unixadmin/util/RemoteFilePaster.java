/*
 * A background copy task that pastes files into the adapter's current directory, or into the app's
 * temp folder for editing, and shows progress on the UI thread. In normal mode each parameter is
 * walked with its whole subtree: folders are recreated, files are streamed across, and names are
 * re-encoded when the target is remote. In temp-dir mode each parameter is copied on its own and
 * its local path is kept for onPostPaste. A failure on one parameter becomes a toast through a
 * progress message and makes the result false, while later parameters still run. setToTempDir
 * picks the mode and is read in doInBackground.
 */
package org.nortavik.unixadmin.util;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;
import org.nortavik.filebrowser.FileSystemAdapter;

public class RemoteFilePaster extends AsyncTask<FileObject, String, Boolean> implements Cancelable {

    private final FileSystemAdapter remoteFSAdapter;
    private String fileNameToEdit;
    private boolean isToTempDir;
    private String fromEncoding;
    private String toEncoding;
    private boolean isToRemoteFs;

    public RemoteFilePaster(FileSystemAdapter remoteFileSystemAdapter, String fromEncoding, String toEncoding,
                            boolean isToRemoteFs) {
        this.remoteFSAdapter = remoteFileSystemAdapter;
        this.fromEncoding = fromEncoding;
        this.toEncoding = toEncoding;
        this.isToRemoteFs = isToRemoteFs;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        remoteFSAdapter.getFileFragment().openProgressBar(true);
    }

    // automatically done on worker thread (separate from UI thread)
    protected Boolean doInBackground(FileObject... params) {
        // Starts true and turns false on any failure. A cancel in the middle of a walk returns
        // false at once.
        boolean result = true;
        for (FileObject file : params) {
            try {
                if (!isToTempDir) {
                    // Maps each source folder's name to the folder created for it, so each child
                    // can find where it belongs.
                    Map<FileName, FileObject> folderCopies = new HashMap<FileName, FileObject>();
                    List<FileObject> fileList = new ArrayList<FileObject>();
                    // With depthwise false, VFS lists each folder before its contents, and
                    // SELECT_ALL includes the parameter itself. This order puts a parent in
                    // folderCopies before any child looks it up. Example: pasting /a that contains
                    // /a/b.txt lists /a first; its parent is not in the map, so it becomes
                    // currentDir/a. Then /a/b.txt finds /a in the map and goes to
                    // currentDir/a/b.txt.
                    file.findFiles(Selectors.SELECT_ALL, false, fileList);
                    for (FileObject f : fileList) {
                        if (isCancelled()) {
                            return false;
                        }

                        // Each entry goes into the copy of its own folder; the top one into the
                        // current directory.
                        FileObject currDir = folderCopies.containsKey(f.getName().getParent())
                                ? folderCopies.get(f.getName().getParent()) : remoteFSAdapter.getCurrentDir();
                        FileObject copyTo;
                        if (isToRemoteFs) {
                            // For a remote target, the base name is converted from fromEncoding to
                            // toEncoding before it is resolved.
                            String fileName = remoteFSAdapter.encodeFromOneToOther(f.getName().getBaseName(), fromEncoding, toEncoding);
                            copyTo = currDir.resolveFile(fileName);
                        } else {
                            copyTo = currDir.resolveFile(f.getName().getBaseName());
                        }

                        // When the source and the resolved target have identical paths, as when
                        // pasting into the folder the item came from, the entry is skipped.
                        if (checkIfPasteInSameDir(f, copyTo)) {
                            continue;
                        }
                        if (f.getType() == FileType.FOLDER) {
                            copyTo.createFolder();
                            folderCopies.put(f.getName(), copyTo);
                        } else {
                            // Opens the progress dialog for this file with the counts 0 and 1
                            // before the byte counts arrive.
                            publishProgress(f.getName().getBaseName(), "0", "1");
                            copy(f, copyTo, new ProgressMonitor());

                        }
                    }
                } else {
                    publishProgress(file.getName().getBaseName(), "0", "1");
                    // Temp-dir mode copies only the parameter itself, without its subtree, and
                    // records the local path for onPostPaste. With several parameters, only the
                    // last path is kept.
                    String tmpDir = ((GlobalSaver) remoteFSAdapter.getFileFragment().getAct().getApplication()).TEMP_FOLDER;
                    copy(file, VFS.getManager().resolveFile(tmpDir + "/" + file.getName().getBaseName()), new ProgressMonitor());
                    fileNameToEdit = tmpDir + "/" + file.getName().getBaseName();
                }
            } catch (Throwable e) {
                publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.getMessage());
                Log.e("", "", e);
                result = false;
            }
        }
        return result;
    }


    private boolean checkIfPasteInSameDir(FileObject fileToPaste, FileObject folderToPasteIn)
            throws FileSystemException {
        return fileToPaste.getName().getPath().equals(folderToPasteIn.getName().getPath());
    }

    @Override
    protected void onProgressUpdate(String... v) {
        super.onProgressUpdate(v);
        // An error update carries the signal in v[0] and the text in v[1]. Any other update
        // carries a name and two counts, which are parsed back to long; ProgressMonitor sends the
        // stream size and then the bytes done.
        if (Data.PROGRESS_ERROR_SIGNAL.equals(v[0])) {
            Toast.makeText(
                    remoteFSAdapter.getContext(),
                    v[1],
                    Toast.LENGTH_LONG).show();
        } else {
            remoteFSAdapter.getFileFragment().getAct().openProgressBar(true, v[0], Long.valueOf(v[1]), Long.valueOf(v[2]), this);
        }

    }

    // can use UI thread here
    protected void onPostExecute(final Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        // Closes the progress dialog before handing the result to the fragment and refreshing the
        // listing.
        remoteFSAdapter.getFileFragment().getAct().openProgressBar(false, null, 0, 0, null);

        remoteFSAdapter.getFileFragment().onPostPaste(isSuccess, isToTempDir, fileNameToEdit);
        remoteFSAdapter.showFS(null);
    }

    // can use UI thread here
    protected void onCancelled(final Boolean isSuccess) {
        // Runs instead of onPostExecute after a cancel; it reports the result and refreshes the
        // listing.
        remoteFSAdapter.getFileFragment().onPostPaste(isSuccess, isToTempDir, fileNameToEdit);
        remoteFSAdapter.showFS(null);
    }

    private void copy(
            final FileObject sourceFile, final FileObject destinationFile,
            CopyStreamListener fileCopyTaskProgressMonitor)
            throws IOException {
        // The nested finally blocks close the output first and then the source, and the source is
        // closed even if opening the output throws.
        InputStream sourceFileIn = sourceFile.getContent().getInputStream();
        try {
            OutputStream destinationFileOut = destinationFile.getContent().getOutputStream();
            try {
                // Copies through a 10240-byte buffer and flushes after every write. The source
                // size is passed in so each listener update carries the total.
                copyStream(sourceFileIn, destinationFileOut,
                        10240,
                        sourceFile.getContent().getSize(),
                        fileCopyTaskProgressMonitor,
                        true);
            } finally {
                destinationFileOut.close();
            }
        } finally {
            sourceFileIn.close();
        }
    }

    @Override
    public void cancel() {
        // cancel(true) also interrupts the worker thread. The copy loops check isCancelled between
        // chunks.
        cancel(true);
    }

    private class ProgressMonitor implements CopyStreamListener {

        /**
         * This event form is never called by copyStream, which calls the three-argument form
         * directly.
         */
        public void bytesTransferred(CopyStreamEvent copyStreamEvent) {

        }

        public void bytesTransferred(long totalTransferred, int bytesRead, long streamSize) {
            // Sends an empty name with the stream size and the running byte count.
            publishProgress("", String.valueOf(streamSize), String.valueOf(totalTransferred));
        }
    }

    /**
     * Returns the number of bytes written. On cancel it returns 0 at once, leaving a partly
     * written destination.
     */
    private long copyStream(InputStream source, OutputStream dest,
                            int bufferSize, long streamSize, CopyStreamListener listener, boolean flush)
            throws CopyStreamException {
        byte[] buffer = new byte[bufferSize];
        int numBytes;
        long total = 0;
        try {
            while ((numBytes = source.read(buffer)) != -1) {
                if (isCancelled()) {
                    return 0;
                }
                // A zero-length read falls back to a single-byte read so the loop still moves
                // forward; -1 from that read ends the copy.
                if (numBytes == 0) {
                    numBytes = source.read();
                    if (numBytes < 0) {
                        break;
                    }
                    dest.write(numBytes);
                    if (flush) {
                        dest.flush();
                    }
                    total++;
                    if (listener != null) {
                        listener.bytesTransferred(total, 1, streamSize);
                    }
                    continue;
                }
                dest.write(buffer, 0, numBytes);
                if (flush) {
                    dest.flush();
                }

                total += numBytes;
                if (listener != null) {
                    listener.bytesTransferred(total, numBytes, streamSize);
                }
            }
        } catch (IOException e) {
            // Wraps the I/O failure together with the number of bytes copied so far.
            throw new CopyStreamException("IOException caught while copying.",
                    total, e);
        }

        return total;
    }

    public boolean isToTempDir() {
        return isToTempDir;
    }

    /**
     * Picks the mode that doInBackground uses and that is reported to onPostPaste.
     */
    public void setToTempDir(boolean toTempDir) {
        isToTempDir = toTempDir;
    }
}
