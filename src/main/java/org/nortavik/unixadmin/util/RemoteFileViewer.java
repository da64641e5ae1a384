/*
 * Browses a remote file system on a background thread and fills the shared adapter with the chosen
 * directory's listing. doInBackground picks the target (the file worker's starting object on first
 * run, the parent, a child folder, the same folder after opening a file, or a refresh), stores it
 * as the adapter's current directory and asks the adapter's connection task for the FileData list.
 * Errors and file-open requests travel through publishProgress as string arrays led by a signal,
 * which onProgressUpdate turns into a toast or an editor fragment on the UI thread. onPreExecute
 * shows the progress bar, and onProgressUpdate and onPostExecute hide it.
 */
package org.nortavik.unixadmin.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.nortavik.filebrowser.FileData;
import org.nortavik.filebrowser.FileSystemAdapter;
import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.activities.FileManagerFragment;
import org.nortavik.unixadmin.activities.FileManagerInterface;

public class RemoteFileViewer extends AsyncTask<FileData, String, List<FileData>> {
    private final FileSystemAdapter remoteAdapter;
    /**
     * Taken from the adapter once, in the constructor; later code also asks the adapter for its
     * fragment again.
     */
    private FileManagerInterface fileFragment;

    public RemoteFileViewer(FileSystemAdapter remoteFileSystemAdapter) {
        this.remoteAdapter = remoteFileSystemAdapter;
        fileFragment = remoteAdapter.getFileFragment();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        fileFragment.openProgressBar(true);
    }

    @Override
    protected List<FileData> doInBackground(FileData... values) {
        List<FileData> list = null;
        try {
            // No current directory yet means the first run, so the listing starts at the file
            // worker's own file object.
            if (remoteAdapter.getCurrentDir() == null) {
                remoteAdapter.setCurrentDir(remoteAdapter.getFileWorker().getFileObject());
            } else if (values[0] != null) {
                remoteAdapter.setCurrentDir(changePosition(values)
                );
            } else {
                // refresh() drops cached state so the listing below is read again rather than
                // reused.
                remoteAdapter.getCurrentDir().refresh();
            }
            // After cancellation no listing is built and the null result leaves the adapter
            // contents unchanged.
            if (!isCancelled()) {
                list = remoteAdapter.getConnectionTask().setNewCurrentState(remoteAdapter.getCurrentDir());
            }
        } catch (NullPointerException e) {
            Log.e("", "", e);
        } catch (Throwable e) {
            Log.e("", "", e);
            // Searches the whole joined stack trace, so "Access denied" in any nested cause yields
            // the localized message as a lone value, which onProgressUpdate's last branch shows as
            // the toast text.
            if (ThrowableUtil.joinStackTrace(e).contains("Access denied")) {
                publishProgress(remoteAdapter.getContext().getString(R.string.access_denied));
            } else {
                // For a FileSystemException with a cause, the cause's text is shown, since it
                // carries the underlying connection error.
                if (e.getCause() != null &&
                        e instanceof FileSystemException) {
                    publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.getCause().toString());
                } else {
                    publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.toString());
                }

            }
            // After a failure the view steps up to the parent and lists that instead.
            list = rollBackAfterError();
        }
        return list;
    }

    /**
     * Moves the current directory to its parent and lists it; returns null when there is no
     * current directory or when this step throws, publishing the error only if it has a cause.
     */
    private List<FileData> rollBackAfterError() {
        List<FileData> list;
        Log.i("", "rollBackAfterError");
        list = null;
        if (remoteAdapter.getCurrentDir() != null) {
            try {
                remoteAdapter.setCurrentDir(remoteAdapter.getCurrentDir().getParent());
                list = remoteAdapter.getConnectionTask().setNewCurrentState(remoteAdapter.getCurrentDir());
            } catch (FileSystemException e) {
                if (e.getCause() != null) {
                    publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.getCause().toString());
                }
            }
        }
        return list;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (Data.PROGRESS_ERROR_SIGNAL.equals(values[0])) {
            Toast.makeText(remoteAdapter.getContext(), remoteAdapter.getContext().getString(R.string
                    .error_during_connection) + "; " + values[1], Toast.LENGTH_LONG).show();
        } else if (Data.PROGRESS_UNREADABLE_FILE_SIGNAL.equals(values[0])) {
            Toast.makeText(remoteAdapter.getContext(), remoteAdapter.getContext().getString(R.string
                    .unreadable_file), Toast.LENGTH_LONG).show();
        } else if (Data.PROGRESS_UNREADABLE_FILE_SIGNAL.equals(values[0])) {
            Toast.makeText(remoteAdapter.getContext(), remoteAdapter.getContext().getString(R.string
                    .unwritable_file), Toast.LENGTH_LONG).show();
        } else if (Data.PROGRESS_EDIT_FILE_SIGNAL.equals(values[0])) {
            // The four-value form comes only from openFile's external-editor branch.
            if (values.length > 3 && Data.PROGRESS_EXTERNAL_OPENER.equals(values[3])) {
                // Files reached over a non-local protocol are first downloaded to a temp copy; a
                // "local fs" path goes straight to the editor with the last argument true.
                if (!remoteAdapter.getConnection().getProtocol().equalsIgnoreCase("local fs")){
                   downloadFileToEdit(values[2]);
                }else{
                    fileFragment.getAct().openFileEditFragment(values[1],
                            false, values[2],
                            remoteAdapter.getFileWorker().getConnection().getCharset(),
                            true);
                }
            } else {
                fileFragment.getAct().openFileEditFragment(values[1],
                        false, values[2],
                        remoteAdapter.getFileWorker().getConnection().getCharset(),
                        false);
            }
        } else if (Data.PROGRESS_READ_FILE_SIGNAL.equals(values[0])) {
            Toast.makeText(remoteAdapter.getContext(), remoteAdapter.getContext().getString(R.string
                    .unwritable_file), Toast.LENGTH_LONG).show();
            fileFragment.getAct().openFileEditFragment(values[1],
                    true, values[2],
                    remoteAdapter.getFileWorker().getConnection().getCharset(),
                    false);
        } else if (Data.PROGRESS_TO_BIG_FILE_SIGNAL.equals(values[0])) {
            // The limit is formatted by buildSizeString, so a limit of 1048576 bytes reads as
            // "1024 kB".
            Toast.makeText(remoteAdapter.getContext(), values[1] + " " + remoteAdapter.getContext().getString(R.string
                            .to_big_file) + " " +
                            buildSizeString(Data.MAX_FILE_SIZE)
                    , Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(remoteAdapter.getContext(), values[0], Toast.LENGTH_LONG).show();
        }
        // Runs after each message, including ones sent while background work is still going.
        fileFragment.openProgressBar(false);
    }

    /**
     * Takes the text after the last dot as the extension (the whole name when there is no dot) and
     * reports whether any installed activity accepts ACTION_VIEW with that MIME type.
     */
    private boolean canBeOpenWithExternal(String fileName) {
        String mimeType = MimeUtils.guessMimeTypeFromExtension(fileName.substring
                (fileName.lastIndexOf(".") + 1, fileName.length()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(fileName)), mimeType);
        List<ResolveInfo> list = fileFragment.getAct().getPackageManager().
                queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }


    @Override
    protected void onPostExecute(List<FileData> fileList) {
        super.onPostExecute(fileList);
        remoteAdapter.getFileFragment().openProgressBar(false);
        if (fileList != null) {
            remoteAdapter.clear();
            remoteAdapter.addAll(fileList);
            // Sorting, the path label and the menu refresh apply only to FileManagerFragment;
            // other fragments get the list in listing order.
            if (remoteAdapter.getFileFragment() instanceof FileManagerFragment) {
                FileManagerFragment fragment = (FileManagerFragment) remoteAdapter.getFileFragment();
                fragment.sort();
                // The path is converted with getFileNameInEncoding, the same conversion used for
                // entry names.
                String path = remoteAdapter.getFileNameInEncoding(remoteAdapter
                        .getCurrentDir().getName().getPath());
                fragment.updatePathValue(path);
                fragment.getAct().supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns the current directory after the move; opening a file leaves it unchanged, so the
     * same folder is listed again. A failed move up also leaves it unchanged.
     */
    private FileObject changePosition(FileData... values) {
        if (values[0].name.equalsIgnoreCase(Data.UP_DIR)) {
            try {
                remoteAdapter.setCurrentDir(remoteAdapter.getCurrentDir().getParent());
            } catch (FileSystemException e) {
                Log.e("", "", e);
                if (e.getCause() != null) {
                    publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.getCause().toString());
                }
            }
        } else {
            if (values[0].directory) {
                openDir(values[0]);
            } else {
                openFile(values[0]);
            }
        }
        return remoteAdapter.getCurrentDir();
    }

    private void openFile(FileData... values) {
        // In dialog use, picking a file does nothing here.
        if (!remoteAdapter.isItDialogUse()) {
            try {
                // Display names are converted back with getFileNameInEncReverse before resolving
                // against the server.
                String fileName = remoteAdapter.getFileNameInEncReverse(values[0].name);
                FileObject tmpFileObject = remoteAdapter.getCurrentDir().resolveFile(fileName);
                // External opening needs both an app that can view the type and the
                // "use_external_editor" preference, which defaults to false.
                Boolean willOpenInExternal = canBeOpenWithExternal(tmpFileObject.getName().getFriendlyURI()) &&
                        PreferenceManager.getDefaultSharedPreferences(remoteAdapter
                                .getFileFragment().getAct()).getBoolean("use_external_editor", false);
                if (willOpenInExternal) {
                    // No content is sent because the external path downloads or opens the file
                    // itself.
                    publishProgress(Data.PROGRESS_EDIT_FILE_SIGNAL, null, tmpFileObject.getName().getPath(),
                            Data.PROGRESS_EXTERNAL_OPENER);
                } else {
                    // The size is checked before any read, so oversized files are never loaded
                    // into memory.
                    if (tmpFileObject.getContent().getSize() > Data.MAX_FILE_SIZE) {
                        publishProgress(Data.PROGRESS_TO_BIG_FILE_SIGNAL, tmpFileObject.getName().getBaseName());
                    } else if (tmpFileObject.isReadable() && tmpFileObject.isWriteable()) {
                        String fileContent = getFileContent(tmpFileObject);
                        publishProgress(Data.PROGRESS_EDIT_FILE_SIGNAL, fileContent, values[0].name);
                    } else if (tmpFileObject.isReadable()) {
                        String fileContent = getFileContent(tmpFileObject);
                        publishProgress(Data.PROGRESS_READ_FILE_SIGNAL, fileContent, values[0].name);
                    } else {
                        publishProgress(Data.PROGRESS_UNREADABLE_FILE_SIGNAL);
                    }
                }
            } catch (FileSystemException e) {
                Log.e("", "", e);
                if (e.getCause() != null) {
                    publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.getCause().toString());
                }
            }
        }
    }

    private void openDir(FileData value) {
        try {
            remoteAdapter.setCurrentDir(remoteAdapter
                    .getCurrentDir().resolveFile(remoteAdapter
                            .getFileNameInEncReverse(value.name)));
        } catch (FileSystemException e) {
            Log.e("", "", e);
            if (e.getCause() != null) {
                publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.getCause().toString());
            }
        }
    }

    /**
     * The "\A" delimiter makes the scanner return the whole stream as one token, and an empty file
     * gives "". Closing the scanner closes the stream.
     */
    private String getFileContent(FileObject fileObj) throws FileSystemException {
        InputStream inputStream = fileObj.getContent().getInputStream();
        // Scanner(InputStream) decodes with the platform default charset.
        Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
        try {
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            scanner.close();
        }
    }

    /**
     * Lists the folder's children as FileData; in dialog use, away from root, an up-directory
     * entry comes first. Returns null when the object is null or not a folder, dropping that entry
     * too.
     */
    public List<FileData> setNewCurrentState(FileObject result) throws FileSystemException {
        List<FileData> fileSystemList = new ArrayList<FileData>();
        if (remoteAdapter.isItDialogUse() && !remoteAdapter.isCurrentDirRoot()) {
            fileSystemList.add(new FileData(Data.UP_DIR, true, -1L, "", -1L));
        }
        try {
            if (result != null && result.getType() == FileType.FOLDER) {
                FileObject[] children = result.getChildren();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        FileObject file = children[i];
                        // Stays -1 when the modification time cannot be read, and the entry is
                        // still added.
                        long lastMod = -1;
                        try {
                            lastMod = file.getContent().getLastModifiedTime();
                        } catch (FileSystemException e) {
                        }
                        // An entry that fails here is logged and skipped while the remaining
                        // children are still listed.
                        try {
                            fileSystemList.add(new FileData(remoteAdapter
                                    .getFileNameInEncoding(
                                            file.getName().getBaseName()),
                                    file.getType() == FileType.FOLDER,
                                    lastMod,
                                    getFilePermisions(file),
                                    getFileSize(file)
                            ));
                        } catch (FileSystemException e) {
                            Log.e("", "", e);
                        }
                    }
                }
            } else {
                fileSystemList = null;
            }
        }catch (NullPointerException e){
            Log.e("", "", e);
            throw e;
        } catch (FileSystemException e) {
            Log.e("", "", e);
            throw e;
        }
        return fileSystemList;
    }

    /**
     * Reads a private "fileInfo" field by reflection, which yields an FTPFile for FTP entries; any
     * other type or failure gives "". From a raw listing "drwxr-xr-x 2 ...", the first token with
     * dashes removed is "drwxrxrx".
     */
    private String getFilePermisions(FileObject file) {
        FTPFile fileInfo = null;
        try {
            Field field = file.getClass().getDeclaredField("fileInfo");
            field.setAccessible(true);
            fileInfo = (FTPFile) field.get(file);
        } catch (Throwable e) {
        }
        if (fileInfo != null) {
            try {
                return fileInfo.getRawListing().substring(0,
                        fileInfo.getRawListing().indexOf(" ")).replaceAll("-", "");
            } catch (Throwable e) {
                Log.e("", "", e);
            }
        }
        return "";
    }



    /**
     * Copies the file into a temp directory with RemoteFilePaster, converting from the adapter's
     * encoding to UTF-8, as a separate task.
     */
    private void downloadFileToEdit(String fileName) {
        RemoteFilePaster connectionTask = new RemoteFilePaster(remoteAdapter,
                remoteAdapter.getEncoding(), "UTF-8",true);
        connectionTask.setToTempDir(true);
        FileObject fileObject= null;
        try {
            fileObject = remoteAdapter.getCurrentDir().resolveFile(fileName);
        } catch (FileSystemException e) {
            Log.e("", "", e);
            // An unresolvable name is logged and nothing is downloaded.
            return;
        }
        List<FileObject> filesToPaste = new ArrayList<FileObject>();
        filesToPaste.add(fileObject);
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets the
        // download start while this task is still running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filesToPaste
                    .toArray(new FileObject[filesToPaste.size()]));
        } else {
            connectionTask.execute(filesToPaste
                    .toArray(new FileObject[filesToPaste.size()]));
        }
    }

    /**
     * Gives -1 when the size cannot be read.
     */
    private Long getFileSize(FileObject file) {
        Long size;
        try {
            size = file.getContent().getSize();
        } catch (Throwable e) {
            size = -1L;
        }
        return size;
    }

    /**
     * Uses integer division: 500 gives "500 B", 2048 gives "2 kB", 1048576 gives "1024 kB" (1024
     * is not above 1024), and 5000000 gives 4882 kB, so "4 mB".
     */
    public static String buildSizeString(long size) {
        if (size / 1024 > 1024) {
            return size / 1024 / 1024 + " mB";
        } else return size / 1024 != 0 ? size / 1024 + " kB"
                : size + " B";
    }

}
