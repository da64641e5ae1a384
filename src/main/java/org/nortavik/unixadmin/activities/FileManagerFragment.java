/*
 * Shows a remote file system as a list for one Connection, together with the options menu that
 * drives navigation, sorting, creating, pasting and disconnecting. Every resume runs go():
 * restoreState() reuses the adapter and multi-choice listener kept in static fields by onPause(),
 * unless this is a new connection; then the selection controller is attached and init() binds and
 * loads the list. List clicks, the Back menu item and the hardware back key all hand a FileData to
 * the adapter's showFS. Sort choices and direction live in the GlobalSaver application object, so
 * they outlast this fragment.
 */
package org.nortavik.unixadmin.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.ads.AdRequest;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.nortavik.filebrowser.FileData;
import org.nortavik.filebrowser.FileSystemAdapter;
import org.nortavik.filebrowser.comparator.ComparatorChain;
import org.nortavik.filebrowser.comparator.ModifDataComparator;
import org.nortavik.filebrowser.comparator.MultiChoiceImpl;
import org.nortavik.filebrowser.comparator.NameComparator;
import org.nortavik.filebrowser.comparator.SizeFileComparator;
import org.nortavik.filebrowser.comparator.TypeFileComparator;
import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.util.ActivityHelper;
import org.nortavik.unixadmin.util.Connection;
import org.nortavik.unixadmin.util.Data;
import org.nortavik.unixadmin.util.GlobalSaver;
import org.nortavik.unixadmin.util.MultiSelectionUtil;
import org.nortavik.unixadmin.util.VersionHelper;

public class FileManagerFragment extends ListFragment implements
        AdapterView.OnItemClickListener, FileManagerInterface {

    private ActivityHelper activityHelper;

    /**
     * Shared by all instances and written on every onPause, so a recreated fragment can take over
     * the previous listing and selection state instead of reloading from scratch.
     */
    public static MultiChoiceImpl savedMultiChoiceModeListener;
    public static FileSystemAdapter savedAdapter;
    private Connection connection;
    public MainActivity activity;
    private FileSystemAdapter adapter;
    private MultiChoiceImpl multiChoiceModeListener;

    /**
     * When true, restoreState() ignores the static saved adapter and listener and builds fresh
     * ones; onPause() resets it to false.
     */
    private boolean isNewConnection;

    /**
     * Filled by createCreationDialog() and read by the positive action in CreateFile, so each new
     * dialog replaces the widgets that action reads.
     */
    private CheckBox isDirectoryCheckBox;
    private EditText newFileNameEditText;

    /**
     * Kept as one instance so every menu preparation reuses the same listener.
     */
    private Disconnect disconnect = new Disconnect();

    private TextView textViewDirectory;

    /**
     * Set in go() after restoreState(), so it wraps whichever multi-choice listener that step
     * chose; SelectAll drives it.
     */
    private MultiSelectionUtil.Controller mMultiSelectionController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(this.getClass().getName(), "onCreate");
        Bundle b = getArguments();
        if (b != null && savedInstanceState == null) {
            this.connection = (Connection) b.getSerializable(Data.CONNECTION);
            isNewConnection = b.getBoolean(Data.IS_NEW_CONNECTION, false);
        } else if (savedInstanceState != null) {
            this.connection = (Connection) savedInstanceState.getSerializable(Data.CONNECTION);
            isNewConnection = savedInstanceState.getBoolean(Data.IS_NEW_CONNECTION, false);
        }
        setHasOptionsMenu(true);
        activityHelper = new ActivityHelper(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        Log.i(this.getClass().getName() + " " + this.getId(), "onActivityCreated");
        super.onActivityCreated(savedState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Prefixes the login and "@" only when a login is present, e.g. login "root" gives "root@"
        // followed by buildConnectionString().
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(this.getClass().getName() + " " + this.getId(), "onCreateView");

        View view = inflater.inflate(R.layout.fragment_file_manager, container, false);

        TextView connectionStringTextView = (TextView) view.findViewById(R.id.connectionStringInFm);
        connectionStringTextView.setText((TextUtils.isEmpty(this.connection.getLogin()) ? "" : this.connection.getLogin() + "@") + this.connection.buildConnectionString());
        textViewDirectory = (TextView) view.findViewById(R.id.textViewDirectory);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View emptyView = getView().findViewById(R.id.empty);
        getListView().setEmptyView(emptyView);


    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(this.getClass().getName() + " " + this.getId(), "onResume");
        go();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Occasionally show the interstitial ad and load the next one
        if (MainActivity.interstitial != null && MainActivity.interstitial.isReady()) {
            if (Math.random() > 0.8) {
                MainActivity.interstitial.show();
                MainActivity.interstitial.loadAd(new AdRequest());
            }

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(this.getClass().getName() + " " + this.getId(), "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.file_manager_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.i(this.getClass().getName(), "onPrepareOptionsMenu");
        MenuItem refresh = menu.findItem(R.id.m_refresh);
        MenuItem disconnect = menu.findItem(R.id.m_disconnect);
        MenuItem createNewFile = menu.findItem(R.id.m_createFile);
        MenuItem m_pasteFile = menu.findItem(R.id.m_pasteFile);
        MenuItem m_back = menu.findItem(R.id.m_back);
        MenuItem m_select_all = menu.findItem(R.id.m_select_all);
        MenuItem m_exit = menu.findItem(R.id.m_exit);
        MenuItem m_sort = menu.findItem(R.id.m_sort);
        Fragment connectionListFragment = activity.getSupportFragmentManager().findFragmentById(R.id.connection_list);

        if (connectionListFragment != null && connectionListFragment instanceof ConnectionListFragment) {
            m_exit.setVisible(false);
        }
        if (m_back != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            m_back.setVisible(!prefs.getBoolean("use_back_btn", false) && (adapter == null || !adapter.isCurrentDirRoot()));
        }
        m_pasteFile.setVisible(null == getMultiChoiceModeListener() ||
                null != getMultiChoiceModeListener().getCopiedFiles());
        m_exit.setOnMenuItemClickListener(new Exit());
        m_select_all.setOnMenuItemClickListener(new SelectAll());
        m_back.setOnMenuItemClickListener(new Back());
        m_pasteFile.setOnMenuItemClickListener(new PasteFiles());
        refresh.setOnMenuItemClickListener(new Refresh());
        disconnect.setOnMenuItemClickListener(this.disconnect);
        createNewFile.setOnMenuItemClickListener(new CreateFile());
        m_sort.setOnMenuItemClickListener(new Sort());
    }
    /**
     * Turns the stored sort indices into the checked-state array for the Sort dialog; the array
     * has four slots, matching indices 0 to 3 in sort() and the sort_fields items.
     */
    private boolean[] getSelectedSortFields() {
        boolean[] selectedSortFields = new boolean[4];
        for (int i : ((GlobalSaver) getAct().getApplication()).getSortFields()) {
            selectedSortFields[i] = true;
        }
        return selectedSortFields;
    }

    /**
     * Builds a ComparatorChain in the order the indices were stored, e.g. [3, 0] adds the type
     * comparator before the name comparator, each added with the negated ascending flag. If no
     * field is chosen, it falls back to name then type and writes indices 0 and 3 with ascending
     * true back into GlobalSaver, so the next dialog shows them ticked.
     */
    public void sort() {

        if (adapter != null) {
            ComparatorChain<FileData> comparatorChain = new ComparatorChain<FileData>();
            for (int i : ((GlobalSaver) getAct().getApplication()).getSortFields()) {
                Comparator<FileData> comparator = null;
                switch (i) {
                    case 0: comparator = new NameComparator();
                        break;
                    case 1: comparator = new SizeFileComparator();
                        break;
                    case 2: comparator = new ModifDataComparator();
                        break;
                    case 3: comparator = new TypeFileComparator();
                        break;

                }
                comparatorChain.addComparator(comparator, !((GlobalSaver) getAct().getApplication()).isAscending());
            }
            if (((GlobalSaver) getAct().getApplication()).getSortFields().isEmpty()) {
                comparatorChain.addComparator(new NameComparator(), false);
                comparatorChain.addComparator(new TypeFileComparator(), false);
                ((GlobalSaver) getAct().getApplication()).getSortFields().add(0);
                ((GlobalSaver) getAct().getApplication()).getSortFields().add(3);
                ((GlobalSaver) getAct().getApplication()).setAscending(true);

            }
            adapter.sort(comparatorChain);
        }


    }

    /**
     * Called from every onResume. restoreState() must run first because the controller is attached
     * to the multi-choice listener it picks, and init() needs the adapter it sets.
     */
    public void go() {
        Log.i(this.getClass().getName() + " " + this.getId(), "go");
        restoreState();
        mMultiSelectionController = MultiSelectionUtil.attachMultiSelectionController(getListView(), activity, multiChoiceModeListener);
        init();
    }

    /**
     * Reuses the saved adapter, rebinds it to this fragment, restores the path label and re-sorts.
     * Any Throwable along the way drops it for a new adapter on the same connection. The saved
     * listener is likewise pointed at this fragment's ListView.
     */
    private void restoreState() {
        if (savedAdapter != null && !isNewConnection) {
            adapter = savedAdapter;
            adapter.setFileFragment(this);
            try {
                String dirName = adapter.getFileNameInEncReverse(adapter.getCurrentDir().getName().getPath());
                updatePathValue(dirName);
                sort();
            } catch (Throwable e) {
                Log.e("", "", e);
                adapter = new FileSystemAdapter(getAct(), connection, this);
            }
        } else {
            adapter = new FileSystemAdapter(getAct(), connection, this);
        }
        if (savedMultiChoiceModeListener != null && !isNewConnection) {
            multiChoiceModeListener = savedMultiChoiceModeListener;
            multiChoiceModeListener.setListView(getListView());
        } else {
            multiChoiceModeListener = new MultiChoiceImpl(this.getListView(), activity, adapter);
        }

    }

    /**
     * Icons are registered only when the adapter has none, so a reused adapter keeps its map.
     * showFS(null) is the same call Refresh makes and loads the current listing.
     */
    private void init() {
        Log.i(this.getClass().getName() + " " + this.getId(), "List init");

        getListView().setOnItemClickListener(this);
        setListAdapter(adapter);

        if (!adapter.hasExtentions()) {
            setDefaultFileExtentions(adapter);
        }
        adapter.showFS(null);


    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        FileData fd = adapter.getItem(i);
        adapter.showFS(fd);

    }

    /**
     * These terminal-oriented members of FileManagerInterface have no role in the file view:
     * setters do nothing and getters return null.
     */
    @Override
    public void setTaskStillRunning(boolean taskStillRunning) {
    }

    @Override
    public void setCommandToSend(String commandToSend) {
    }

    @Override
    public String getCommandToSend() {
        return null;
    }


    @Override
    public EditText getInputConsole() {
        return null;
    }

    @Override
    public ScrollView getScrollView() {
        return null;
    }

    @Override
    public TextView getTerminal() {
        return null;
    }

    /**
     * Lets the caller force fresh state for the next restoreState(); it must be set before
     * onResume to take effect.
     */
    public void setNewConnection(boolean newConnection) {
        isNewConnection = newConnection;
    }


    private class Exit implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            activity.releaseAll();
            return true;
        }
    }

    /**
     * Switches the list to multiple choice and then marks every row through the controller, one
     * index at a time.
     */
    private class SelectAll implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (getListView() != null) {
                getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }

            for (int i = 0; i < getListView().getCount(); i++) {
                getmMultiSelectionController().itemSelection(i);
            }

            return true;
        }
    }

    private class Back implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // A ".." directory entry is handed to showFS, which moves up one level the same way
            // onBackPressed does.
            adapter.showFS(new FileData(Data.UP_DIR, true, -1, "", (long) -1));
            return true;
        }
    }

    private class Sort implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {


            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getAct());
            // Ticks update GlobalSaver at once; the list is sorted again only when a direction
            // button is pressed. The cast to Integer makes remove() delete that value rather than
            // the element at position i.
            dialogBuilder.setMultiChoiceItems(R.array.sort_fields, getSelectedSortFields(), new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                    if (b) {
                        ((GlobalSaver) getAct().getApplication()).getSortFields().add(i);
                    } else {
                        ((GlobalSaver) getAct().getApplication()).getSortFields().remove((Integer) i);
                    }
                }
            });

            dialogBuilder.setNegativeButton(R.string.descending, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((GlobalSaver) getAct().getApplication()).setAscending(false);
                    sort();
                }
            });

            dialogBuilder.setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((GlobalSaver) getAct().getApplication()).setAscending(true);
                    sort();
                }
            });

            dialogBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });


            dialogBuilder.setTitle(R.string.sort_by);
            dialogBuilder.create().show();

            return true;
        }
    }

    /**
     * Returns true when the key press was consumed. It navigates up only if the use_back_btn
     * preference is on and the listing is not at root, the exact opposite of when the Back menu
     * item is shown.
     */
    public boolean onBackPressed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean("use_back_btn", false) && adapter != null && !adapter.isCurrentDirRoot()) {
            adapter.showFS(new FileData(Data.UP_DIR, true, -1, "", (long) -1));
            return true;
        } else {
            return false;
        }


    }

    @Override
    public void onPostPaste(Boolean success, Boolean toTemp, String... arg) {
        Log.i(this.getClass().getName(), "onPostPaste");
        if (adapter != null && !toTemp) {
            List<FileObject> filesList = adapter.getFilesToMarkAsCutted();
            if (filesList != null && success) {
                adapter.removeFilesByName(filesList.toArray(new FileObject[filesList.size()]));
            }
            adapter.setFilesToMarkAsCutted(null);
            adapter.setFilesToMarkAsCoppyed(null);
            getMultiChoiceModeListener().setCopiedFiles(null);
            VersionHelper.refreshActionBarMenu(this.getAct());
        }
        if (adapter != null && toTemp) {
            activity.openFileEditFragment(null, false, arg[0], null, true);
        }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }


    /**
     * Builds the dialog but does not show it; the caller supplies the OK action, which can read
     * the name field and folder checkbox stored here.
     */
    public AlertDialog createCreationDialog(DialogInterface.OnClickListener yesAction) {
        LayoutInflater li = (LayoutInflater) getAct()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = li.inflate(R.layout.dialog_create_file, null);
        newFileNameEditText = (EditText) content.findViewById(R.id.createNewFileName);
        isDirectoryCheckBox = (CheckBox) content.findViewById(R.id.isDirectory);
        AlertDialog.Builder builder = new AlertDialog.Builder(getAct());
        builder.setView(content);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setTitle(R.string.create_new_file_header);
        builder.setPositiveButton(getString(R.string.ok), yesAction);
        return builder.create();
    }


    /**
     * Maps file extensions, plus the "folder" and "file" keys, to icon drawables; several
     * extensions share one icon.
     */
    public static void setDefaultFileExtentions(FileSystemAdapter adapter) {
        adapter.addExtention("folder", R.drawable.folder);
        adapter.addExtention("file", R.drawable.file);
        adapter.addExtention("txt", R.drawable.txt_file);
        adapter.addExtention("html", R.drawable.txt_file);
        adapter.addExtention("htm", R.drawable.txt_file);
        adapter.addExtention("php", R.drawable.txt_file);
        adapter.addExtention("js", R.drawable.txt_file);
        adapter.addExtention("sh", R.drawable.txt_file);
        adapter.addExtention("xml", R.drawable.txt_file);
        adapter.addExtention("java", R.drawable.txt_file);
        adapter.addExtention("csv", R.drawable.txt_file);
        adapter.addExtention("text", R.drawable.txt_file);
        adapter.addExtention("srt", R.drawable.txt_file);
        adapter.addExtention("jpg", R.drawable.image);
        adapter.addExtention("png", R.drawable.image);
        adapter.addExtention("jpeg", R.drawable.image);
        adapter.addExtention("zip", R.drawable.packed);
        adapter.addExtention("7z", R.drawable.packed);
        adapter.addExtention("rar", R.drawable.packed);
        adapter.addExtention("gz", R.drawable.packed);
    }

    private final class Refresh implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            adapter.showFS(null);
            return true;
        }
    }

    private final class PasteFiles implements MenuItem.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Pastes whatever the multi-choice listener holds as copied into the current
            // directory; false marks it as a normal, non-temporary paste.
            if (adapter != null && getMultiChoiceModeListener() != null) {
                adapter.pasteFile(getMultiChoiceModeListener().getCopiedFiles(), false, null);
            }
            return true;
        }
    }

    public MultiChoiceImpl getMultiChoiceModeListener() {
        return multiChoiceModeListener;
    }

    /**
     * Storing the state here lets the next instance or resume reuse it. Clearing isNewConnection
     * means only the first resume after a new connection builds fresh state.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(this.getClass().getName() + " " + this.getId(), "onPause");
        savedAdapter = adapter;
        savedMultiChoiceModeListener = multiChoiceModeListener;
        isNewConnection = false;
    }


    public final class Disconnect implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // The fields are nulled before the fragment is removed, so the onPause that follows
            // stores nulls in the static fields. The next fragment then builds a new adapter
            // instead of reusing a disconnected one.
            adapter.disconnect();
            adapter = null;
            multiChoiceModeListener = null;
            activity.setCurrentConnection(null);
            activity.getSupportFragmentManager().beginTransaction().remove(FileManagerFragment.this).commit();
            activity.recreate();
            return true;
        }
    }

    private final class CreateFile implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            createCreationDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The type is passed as the string "FOLDER" or "FILE", chosen by the checkbox.
                    adapter.createFile(newFileNameEditText.getText().toString(),
                            isDirectoryCheckBox.isChecked() ? Data.CREATE_DIRECTORY : Data.CREATE_FILE);
                }
            }).show();
            return true;
        }
    }

    @Override
    public MainActivity getAct() {
        return activity;
    }

    /**
     * Failures, such as a call before onCreateView has set the label, are reported through
     * BugSense and logged instead of being thrown.
     */
    public void updatePathValue(String value) {
        try {
            textViewDirectory.setText(value);
        } catch (Exception e) {
            BugSenseHandler.sendException(e);
            Log.e("", "", e);
        }
    }

    @Override
    public void openProgressBar(boolean isSetting) {
        Log.i(this.getClass().getName(), "setProgressBar(" + isSetting + ")");
        activityHelper.openProgressBar(isSetting);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(this.getClass().getName() + " " + this.getId(), "onDestroy");

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(Data.CONNECTION, connection);
        savedInstanceState.putBoolean(Data.IS_NEW_CONNECTION, false);
        super.onSaveInstanceState(savedInstanceState);
    }

    public MultiSelectionUtil.Controller getmMultiSelectionController() {
        return mMultiSelectionController;
    }
}
