/*
 * Backs a list of remote directory entries: it draws each FileData as a row and starts the
 * background tasks that list, rename, create, remove, copy and paste files over the given
 * connection. The constructor builds and initializes a FileWorker and takes the connection's
 * charset, which the name-conversion helpers use. Callers keep currentDir and the cut and copied
 * lists up to date, and getView reads them to colour row markers. Icons come from mapExtentions,
 * so "folder" and "file" entries must be added through addExtention before any rows are drawn.
 */
package org.nortavik.filebrowser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.activities.FileManagerFragment;
import org.nortavik.unixadmin.activities.FileManagerInterface;
import org.nortavik.unixadmin.util.Connection;
import org.nortavik.unixadmin.util.Data;
import org.nortavik.unixadmin.util.FileWorker;
import org.nortavik.unixadmin.util.RemoteFilePaster;
import org.nortavik.unixadmin.util.RemoteFileRemover;
import org.nortavik.unixadmin.util.RemoteFileViewer;
import org.nortavik.unixadmin.util.RemoteFileWorker;
import org.nortavik.unixadmin.util.SshConnectionTask;
import org.nortavik.unixadmin.util.StringUtil;

public class FileSystemAdapter extends ArrayAdapter<FileData> {

    /**
     * Holds the sub-views of one inflated row and is stored as the row's tag, so a recycled row
     * needs no findViewById calls.
     */
    static class ViewHolder {
        TextView fileName;
        TextView lastModDate;
        TextView filePerm;
        ImageView imageView;
        SelectRow selectRow;
        View indicator;
    }

    /**
     * Maps a lowercase extension without its dot, or the keys "folder" and "file", to a drawable
     * resource id.
     */
    protected Map<String, Integer> mapExtentions = new HashMap<String, Integer>();
    /**
     * Copied from the connection's charset in the constructor; when it is null, both
     * name-conversion helpers return their input unchanged.
     */
    private String encoding;
    private FileWorker fileWorker;
    /**
     * The directory being shown. getView builds full item paths from it when either mark list is
     * set, and isCurrentDirRoot treats null as the root.
     */
    private FileObject currentDir;
    /**
     * The last listing task started by showFS, kept so that disconnect can cancel it.
     */
    private RemoteFileViewer connectionTask;
    private Connection connection;
    private Context context;
    private boolean isItDialogUse;
    /**
     * Files marked as cut show a red marker and files marked as copied show a green one; a null
     * list turns that marking off.
     */
    private List<FileObject> filesToMarkAsCutted;
    private List<FileObject> filesToMarkAsCoppyed;
    private FileManagerInterface fileFragment;

    public FileSystemAdapter(Context con, Connection connection,
            FileManagerInterface listFragment) {
        super(con, R.layout.filemanager_row);
        this.setContext(con);
        setConnection(connection);
        this.setFileFragment(listFragment);
        encoding = connection.getCharset();
        // The worker gets the connection, the default preferences of the fragment's activity and
        // the known-hosts file. A failed initialize is only logged, so the adapter is still built.
        setFileWorker(new FileWorker(connection,
                PreferenceManager.getDefaultSharedPreferences(listFragment.getAct()), SshConnectionTask.knownHostsFile(con)));
        try {
            getFileWorker().initialize();
        } catch (FileSystemException e) {
            Log.e("", "", e);
        }
    }

    /**
     * Returns the text after the last dot, lowercased: "Backup.TAR.GZ" gives "gz", ".bashrc" gives
     * "bashrc", "notes." gives "", and a name with no dot gives "".
     */
    public static String getFileExtension(String file) {
        int dot = file.lastIndexOf('.');
        return dot != -1 ? file.substring(dot + 1).toLowerCase() : "";
    }

    public void addExtention(String ext, int resource) {
        mapExtentions.put(ext, resource);
    }

    public boolean hasExtentions() {
        return !mapExtentions.isEmpty();
    }

    public boolean isItDialogUse() {
        return isItDialogUse;
    }

    public void setItDialogUse(boolean isItDialogUse) {
        this.isItDialogUse = isItDialogUse;
    }

    /**
     * Encodes the name to bytes in the connection charset, then decodes those bytes with the
     * platform default charset. With no charset set, or with an unsupported one (which is logged),
     * the input is returned unchanged.
     */
    public String getFileNameInEncoding(String fileName) {
        String toReturn = fileName;
        if (encoding != null) {
            try {
                toReturn = new String(fileName.getBytes(encoding));
            } catch (UnsupportedEncodingException e) {
                Log.e("", "", e);
            }
        }
        return toReturn;
    }

    /**
     * Works in the opposite direction to getFileNameInEncoding: the name is encoded with the
     * platform default charset and the bytes are decoded as the connection charset.
     */
    public String getFileNameInEncReverse(String fileName) {
        String toReturn = fileName;
        if (encoding != null) {
            try {
                toReturn = new String(fileName.getBytes(), encoding);
            } catch (UnsupportedEncodingException e) {
                Log.e("", "", e);
            }
        }
        return toReturn;
    }

    /**
     * Runs in two steps: encode in charset one and decode with the default, then encode with the
     * default and decode as other. An unsupported charset name silently skips its step and keeps
     * the previous string.
     */
    public String encodeFromOneToOther(String str, String one, String other) {
        String toReturn = str;
        try {
            toReturn = new String(toReturn.getBytes(one));
        } catch (UnsupportedEncodingException e) {}
        try {
            toReturn = new String(toReturn.getBytes(), other);
        } catch (UnsupportedEncodingException e) {}

        return toReturn;
    }

    public String getEncoding() {
        return encoding;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FileData file = getItem(position);
        View rowView = convertView;
        // Inflates a new row only when there is no row to recycle.
        if (rowView == null) {
            LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();
            rowView = inflater.inflate(R.layout.filemanager_row, parent, false);
            final ViewHolder vhl = new ViewHolder();
            vhl.fileName = (TextView) rowView.findViewById(R.id.textFileName);
            vhl.imageView = (ImageView) rowView.findViewById(R.id.imageFileType);
            vhl.lastModDate = (TextView) rowView.findViewById(R.id.textLastChangeDate);
            vhl.filePerm = (TextView) rowView.findViewById(R.id.textFilePerm);
            vhl.indicator = rowView.findViewById(R.id.colorIndicator);
            // The listener is created with the first position; setPos below rebinds it each time
            // the row is reused.
            vhl.selectRow = new SelectRow(position);
            rowView.setTag(vhl);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Hidden first so that a recycled row does not keep a previous item's marker; the loops
        // below turn it on only when a path matches.
        holder.indicator.setVisibility(View.GONE);
        // In dialog use, no select listener is attached.
        if (!isItDialogUse()) {
            SelectRow selectRow = holder.selectRow;
            selectRow.setPos(position);
            holder.imageView.setOnClickListener(selectRow);
        }
        holder.fileName.setText(file.name);
        holder.lastModDate.setText(file.getLastModDate());

        // Example: permissions "rwxr-xr-x" with size 2048 give "rwxr-xr-x | " followed by
        // buildSizeString(2048). Empty permissions leave only the size part, and a size of -1
        // shows "dir".
        String textFilePerm = (!TextUtils.isEmpty(file.permissions) ? file.permissions + " | " : "")
                + (file.size == -1 ? "dir" : RemoteFileViewer.buildSizeString(file.size));
        holder.filePerm.setText(textFilePerm);

        if (file.directory) {
            // The value is unboxed into an int resource id, so the "folder" key must be present.
            holder.imageView.setImageResource(mapExtentions.get("folder"));
        } else {
            String ext = getFileExtension(file.name);
            Integer resource = mapExtentions.get(ext);
            if (resource != null && !resource.equals("")) {
                holder.imageView.setImageResource(resource);
            } else {
                // Unknown extensions fall back to the "file" icon, so that key must be present as
                // well.
                resource = mapExtentions.get("file");
                holder.imageView.setImageResource(resource);
            }
        }
        String curPath = null;
        String itemPath = null;
        // Builds the item's full path by joining currentDir's path and the name with a single
        // slash: "/home/u" and "a.txt" give "/home/u/a.txt", while the root "/" gives "/a.txt".
        // Each marked path is passed through getFileNameInEncoding before the comparison.
        if (getFilesToMarkAsCutted() != null) {
            curPath = getCurrentDir().getName().getPath();
            for (FileObject markedFile : getFilesToMarkAsCutted()) {
                itemPath = curPath;
                if (!curPath.endsWith("/")) {
                    itemPath = curPath + "/";
                }
                itemPath += file.name;
                if (itemPath.equals(getFileNameInEncoding(markedFile.getName().getPath()))) {
                    holder.indicator.setVisibility(View.VISIBLE);
                    holder.indicator.setBackgroundColor(Color.RED);
                    break;
                }
            }
        }
        // Checked after the cut list, so an item that is in both lists ends up green.
        if (getFilesToMarkAsCoppyed() != null) {
            curPath = getCurrentDir().getName().getPath();
            for (FileObject markedFile : getFilesToMarkAsCoppyed()) {
                itemPath = curPath;
                if (!curPath.endsWith("/")) {
                    itemPath = curPath + "/";
                }
                itemPath += file.name;
                if (itemPath.equals(getFileNameInEncoding(markedFile.getName().getPath()))) {
                    holder.indicator.setVisibility(View.VISIBLE);
                    holder.indicator.setBackgroundColor(Color.GREEN);
                    break;
                }
            }
        }
        return rowView;
    }

    /**
     * Each call starts a new RemoteFileViewer for the given entry and replaces the stored task.
     * From Honeycomb on, AsyncTask runs tasks one at a time by default, so the thread pool
     * executor is chosen to let this task run alongside others.
     */
    public void showFS(FileData name) {
        setConnectionTask(new RemoteFileViewer(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getConnectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
        } else {
            getConnectionTask().execute(name);
        }
    }

    /**
     * Expects showFS to have run first, because it cancels the stored task. cancel(false) lets a
     * running listing continue instead of interrupting it, and the connection reference is cleared
     * afterwards.
     */
    public void disconnect() {
        getConnectionTask().cancel(false);
        getFileWorker().disconnect();
        setConnection(null);
    }

    /**
     * The worker receives the rename action constant, then the old name, then the new name as its
     * parameters.
     */
    public void renameFileByName(String oldName, String newName) {
        RemoteFileWorker remoteFileWorker = new RemoteFileWorker(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            remoteFileWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Data.RENAME_ACTION, oldName,
                    newName);
        } else {
            remoteFileWorker.execute(Data.RENAME_ACTION, oldName, newName);
        }
    }

    /**
     * Passes the names as the whole parameter list with no leading action constant, unlike rename
     * and create.
     */
    public void removeFilesByName(String[] names) {
        RemoteFileWorker remoteFileWorker = new RemoteFileWorker(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            remoteFileWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, names);
        } else {
            remoteFileWorker.execute(names);
        }
    }

    /**
     * This FileObject overload hands the files to a separate RemoteFileRemover task.
     */
    public void removeFilesByName(FileObject[] names) {
        RemoteFileRemover remoteFileRemover = new RemoteFileRemover(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            remoteFileRemover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, names);
        } else {
            remoteFileRemover.execute(names);
        }
    }

    /**
     * The parameters are the create action constant, the new name and the pattern, in that order.
     */
    public void createFile(String fileName, String pattern) {
        RemoteFileWorker remoteFileWorker = new RemoteFileWorker(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            remoteFileWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Data.CREATE_ACTION, fileName,
                    pattern);
        } else {
            remoteFileWorker.execute(Data.CREATE_ACTION, fileName, pattern);
        }
    }

    /**
     * A null currentDir counts as the root. Otherwise the path of the file system's root is
     * compared with currentDir's path. Any failure shows a toast and returns false: for a
     * FileSystemException with a cause, the cause message is reduced by StringUtil; otherwise the
     * exception's own message is shown.
     */
    public boolean isCurrentDirRoot() {
        boolean toReturn = false;

        if (getCurrentDir() == null) {
            toReturn = true;
        } else {
            try {
                toReturn = getCurrentDir().getFileSystem().getRoot().getName().getPath()
                        .equals(getCurrentDir().getName().getPath());
            } catch (Throwable e) {
                if ((e.getCause() != null && e instanceof FileSystemException)) {
                    Toast.makeText(getContext(), StringUtil.getMainInfoFromException(e.getCause().getMessage()),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return toReturn;
    }

    /**
     * Starts the worker with the paths, then get() blocks the calling thread until the worker
     * finishes and returns its files. On failure it logs, shows a toast (using the cause's message
     * when the cause is a FileSystemException) and returns null.
     */
    public List<FileObject> copyFile(String[] paths) {
        RemoteFileWorker remoteFileWorker = new RemoteFileWorker(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            remoteFileWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paths);
        } else {
            remoteFileWorker.execute(paths);
        }
        List<FileObject> files = null;
        try {
            files = remoteFileWorker.get();
        } catch (Throwable e) {
            Log.e("", "", e);
            if ((e.getCause() != null && e.getCause() instanceof FileSystemException)) {
                Toast.makeText(getContext(), StringUtil.getMainInfoFromException(e.getCause().getMessage()),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        return files;
    }

    /**
     * The paster gets the source label, the connection charset and the direction flag. The list is
     * copied into an array, which serves as the task parameters.
     */
    public void pasteFile(List<FileObject> toPaste, boolean toRemote, String from) {
        RemoteFilePaster remoteFilePaster = new RemoteFilePaster(this, from, this.encoding, toRemote);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            remoteFilePaster.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    toPaste.toArray(new FileObject[toPaste.size()]));
        } else {
            remoteFilePaster.execute(toPaste.toArray(new FileObject[toPaste.size()]));
        }
    }

    /**
     * Adds the elements one at a time through add.
     */
    public void addAll(List<FileData> elements) {
        for (FileData element : elements) {
            add(element);
        }
    }

    public FileWorker getFileWorker() {
        return fileWorker;
    }

    public void setFileWorker(FileWorker fileWorker) {
        this.fileWorker = fileWorker;
    }

    public FileObject getCurrentDir() {
        return currentDir;
    }

    public void setCurrentDir(FileObject currentDir) {
        this.currentDir = currentDir;
    }

    public void setConnection(Connection con) {
        this.connection = con;
    }

    /**
     * Returns the context stored by the constructor. getView casts it to Activity, so the adapter
     * must be built with an Activity.
     */
    @Override
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public RemoteFileViewer getConnectionTask() {
        return connectionTask;
    }

    public void setConnectionTask(RemoteFileViewer connectionTask) {
        this.connectionTask = connectionTask;
    }

    public List<FileObject> getFilesToMarkAsCutted() {
        return filesToMarkAsCutted;
    }

    public void setFilesToMarkAsCutted(List<FileObject> filesToMarkAsCutted) {
        this.filesToMarkAsCutted = filesToMarkAsCutted;
    }

    public List<FileObject> getFilesToMarkAsCoppyed() {
        return filesToMarkAsCoppyed;
    }

    public void setFilesToMarkAsCoppyed(List<FileObject> filesToMarkAsCoppyed) {
        this.filesToMarkAsCoppyed = filesToMarkAsCoppyed;
    }

    public FileManagerInterface getFileFragment() {
        return fileFragment;
    }

    public void setFileFragment(FileManagerInterface fileFragment) {
        this.fileFragment = fileFragment;
    }

    /**
     * Click handler for a row's icon. pos is reset on each getView, so it follows whichever item
     * is currently bound to the recycled row.
     */
    private class SelectRow implements View.OnClickListener {
        private int pos;

        public SelectRow(int position) {
            pos = position;
        }

        @Override
        public void onClick(View v) {
            selectRow(v);
        }

        /**
         * Switches the fragment's list to multiple choice, then asks its multi-selection
         * controller to select pos. The casts require fileFragment to be a FileManagerFragment.
         */
        private void selectRow(View v) {
            ((FileManagerFragment) fileFragment).getListView().setChoiceMode(
                    ListView.CHOICE_MODE_MULTIPLE);
            ((FileManagerFragment) fileFragment).getmMultiSelectionController().itemSelection(pos);
        }

        public void setPos(int pos) {
            this.pos = pos;
        }

    }

}
