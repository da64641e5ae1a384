/*
 * Drives the multi-select action mode of a file list and the dialogs that act on the selected
 * files. A selection change updates the menu and title, and a menu click turns the checked rows
 * into a command array such as {"COPY", names...}. That array goes to the shared FileSystemAdapter
 * for copy, cut, delete or rename. "Move" copies the files first and then runs a chain of dialogs:
 * pick a connection, optionally enter a password or passphrase, then pick a folder in a second
 * FileSystemAdapter. That adapter is given this object as its FileManagerInterface, so
 * openProgressBar and onPostPaste here block and close the folder dialog. Fields carry state
 * between these steps, so the steps must run in that order.
 */
package org.nortavik.filebrowser.comparator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.nortavik.filebrowser.FileData;
import org.nortavik.filebrowser.FileSystemAdapter;
import org.nortavik.unixadmin.ConnectionArrayAdapter;
import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.activities.FileManagerFragment;
import org.nortavik.unixadmin.activities.FileManagerInterface;
import org.nortavik.unixadmin.activities.MainActivity;
import org.nortavik.unixadmin.util.Connection;
import org.nortavik.unixadmin.util.ConnectionDAO;
import org.nortavik.unixadmin.util.Data;
import org.nortavik.unixadmin.util.MultiSelectionUtil;
import org.nortavik.unixadmin.util.VersionHelper;

/**
 * Реализует ActionMode
 * При долгом нажатии на файл, появяляется actionMode, и можно выделяить несколько файлов.
 * Также предоставляет диалоги, для перемещения файлов на другой файлов, переименование, и т.д.
 */
public class MultiChoiceImpl implements MultiSelectionUtil.MultiChoiceModeListener, FileManagerInterface {
    /**
     * Source of checked positions and the Context for the delete, rename and confirmation dialogs;
     * it can be swapped through setListView.
     */
    private ListView listView;
    /**
     * Context for the connection, password and folder dialogs, and the source of the current
     * connection id used to list target connections.
     */
    private MainActivity activity;
    /**
     * Kept from onCreateActionMode so that onItemCheckedStateChanged can show or hide the rename
     * item; it is null until the action mode has been created.
     */
    private Menu menu;
    /**
     * Adapter of the main file list, which receives the copy, cut, delete and rename commands
     * built from the selection.
     */
    private FileSystemAdapter adapter;
    /**
     * Result of the last copy or cut command, exposed through getCopiedFiles and setCopiedFiles.
     */
    private List<FileObject> copiedFiles;
    /**
     * Folder picker built in showPathPickDialog; onPostPaste dismisses it, so a paste result must
     * not arrive before that dialog exists.
     */
    private AlertDialog pathSelectDialog;
    /**
     * Files copied by the move item; showPathPickDialog pastes this list into the chosen folder of
     * the other connection.
     */
    private List<FileObject> copiedToOtherFs;
    /**
     * Set by createRenameDialog and read by the rename OK handler, so the dialog must be built
     * before its button can be clicked.
     */
    private EditText newFileNameEditText;
    /**
     * Content view of the folder picker; openProgressBar looks up its overlay, so it must be
     * called after showPathPickDialog.
     */
    private View fmDialogView;


    public MultiChoiceImpl(ListView listView, MainActivity activity, FileSystemAdapter adapter) {
        this.listView = listView;
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        // The menu is stored before inflation so that later selection changes can find
        // R.id.m_renameFile in it.
        this.menu = menu;
        inflater.inflate(R.menu.selected_menu, menu);
        // Returning true lets the action mode start.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed here; visibility is changed
        // in onItemCheckedStateChanged instead.
        return false;
    }

    @Override
    public void onItemCheckedStateChanged(final ActionMode actionMode, int position, long id, boolean selected) {
        // Mirrors the new state into the ListView so that getSelectedFiles, which reads the
        // checked positions, counts this row.
        listView.setItemChecked(position, selected);
        int selectedCount = getSelectedFiles().size();
        // Rename works on a single file: with 0 or 1 selected rows the item is visible, with 2 or
        // more it is hidden.
        menu.findItem(R.id.m_renameFile).setVisible(selectedCount < 2);

        if (actionMode != null) {
            setSubtitle(actionMode, selectedCount);
        }
    }

    // Вызывается когда пользователь нажимает на пункт меню.
    @Override
    public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
        // Stays false for menu ids not listed below, so the framework can handle them itself.
        boolean isHandled = false;
        // Taken once per click and captured by the dialog listeners, so delete and rename act on
        // the rows that were selected at click time.
        final List<FileData> selectedFiles = getSelectedFiles();

        switch (menuItem.getItemId()) {
            case R.id.m_moveFile:
                // Unlike cut and copy, the action mode stays open here; it is finished only after
                // the paste button in the folder picker is pressed.
                copiedToOtherFs = adapter.copyFile(formCommandToExecute(Data.COPY_ACTION, selectedFiles));
                showConnectionPickDialog(actionMode);
                isHandled = true;
                break;
            case R.id.m_cutFile:
                // The files are copied at once and then marked as cut; clearing the copied marks
                // keeps only one kind of mark at a time.
                copiedFiles = adapter.copyFile(formCommandToExecute(Data.COPY_ACTION, selectedFiles));
                adapter.setFilesToMarkAsCutted(copiedFiles);
                adapter.setFilesToMarkAsCoppyed(null);
                // Refreshes the action bar menu of the hosting activity after the marks change,
                // for cut and for copy alike.
                VersionHelper.refreshActionBarMenu((ActionBarActivity) listView.getContext());
                actionMode.finish();
                isHandled = true;
                break;
            case R.id.m_copyFile:
                copiedFiles = adapter.copyFile(formCommandToExecute(Data.COPY_ACTION, selectedFiles));
                // The copy branch marks copied files and clears the cut marks, the mirror of the
                // cut branch above.
                adapter.setFilesToMarkAsCoppyed(copiedFiles);
                adapter.setFilesToMarkAsCutted(null);
                VersionHelper.refreshActionBarMenu((ActionBarActivity) listView.getContext());
                actionMode.finish();
                isHandled = true;
                break;
            case R.id.m_deleteFile:
                // Nothing is deleted until OK is pressed; Cancel leaves the files and the action
                // mode as they are.
                createConfirmationDialog(listView.getContext().getString(R.string.cant_be_undone),
                        listView.getContext().getString(R.string.deleting_file),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // For files "a" and "b" this sends {"DELETE", "a", "b"}.
                                adapter.removeFilesByName(formCommandToExecute(Data.DELETE_ACTION, selectedFiles));
                                actionMode.finish();
                            }
                        }).show();
                isHandled = true;
                break;
            case R.id.m_renameFile:
                // Relies on the rename item being reachable only with fewer than two selected
                // rows, so get(0) is the one selected file; the new name is read from
                // newFileNameEditText.
                createRenameDialog(selectedFiles.get(0).name,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                adapter.renameFileByName(selectedFiles.get(0).name, newFileNameEditText.getText().toString());
                                actionMode.finish();
                            }
                        }).show();
                isHandled = true;
                break;
        }
        return isHandled;
    }

    // Показыват диалог с соединениями, к которым есть возможность скопировать файлы
    public void showConnectionPickDialog(final ActionMode actionMode) {
        // This local adapter holds saved connections and shadows the field that holds the file
        // list.
        final ConnectionArrayAdapter adapter = getConnectionAdapter();
        AlertDialog.Builder homedialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.file_copy_to)
                .setCancelable(true)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Which credential is asked for depends on a preference and on the
                        // connection: a "local fs" protocol, in any letter case, never asks for
                        // one.
                        final Connection connection = adapter.getItem(i);
                        // Если включена настройка use_pre_auth_password и это не локальная ФС
                        if (PreferenceManager.getDefaultSharedPreferences(activity)
                                .getBoolean("use_pre_auth_password", false)
                                && !connection.getProtocol().equalsIgnoreCase("local fs")) {
                            // Спрашиваем passphrase если ключ есть
                            if (connection.getPrivKey() != null && !TextUtils.isEmpty(connection.getPrivKey())) {
                                // A non-empty private key means a passphrase is asked for; with no
                                // key, a password is asked for instead. Either path ends in
                                // showPathPickDialog.
                                showAskPassphraseDialog(connection, actionMode);
                            } else {
                                // Спрашиваем пароль если нет ключа
                                showAskPasswordDialog(connection, actionMode);
                            }
                        } else {
                            showPathPickDialog(connection, actionMode);
                        }
                    }
                });
        // Если соединений нет, отображаем сообщение для пользователя.
        if (adapter.getCount() == 0) {
            // The dialog is still shown with no connections, so the user sees this message instead
            // of an empty list.
            homedialog.setMessage(R.string.no_saved_connections);
        }
        homedialog.create().show();
    }

    // Спрашивает пароль от соединения
    private void showAskPasswordDialog(final Connection connection, final ActionMode actionMode) {
        // Builds a vertical layout with a text field and a show-password checkbox; on OK the
        // entered text is set on the connection before the folder picker opens.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.password_new_connection);

        LinearLayout lay = new LinearLayout(activity);
        lay.setOrientation(LinearLayout.VERTICAL);
        final EditText editText = new EditText(activity);
        CheckBox showPassCheckbox = new CheckBox(activity);
        // The box starts unchecked while the text starts visible; unchecking it hides the text and
        // checking it shows the text again.
        showPassCheckbox.setChecked(false);
        // Показывает текст пароля, по умочанию, true :)
        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Для показывание/скрыния пароля
        showPassCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });
        showPassCheckbox.setText(R.string.show_password);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        lay.addView(editText);
        lay.addView(showPassCheckbox);

        builder.setView(lay);

        // A null listener lets Cancel only close the dialog, so the move chain stops and the
        // action mode stays open.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The password is stored on this Connection object, which showPathPickDialog then
                // uses to build its adapter.
                connection.setPassword(editText.getText().toString());
                showPathPickDialog(connection, actionMode);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Спрашивает passphrase от ключа к соединению, если ключ зашифрованный
    private void showAskPassphraseDialog(final Connection connection, final ActionMode actionMode) {
        // Same layout and flow as showAskPasswordDialog, except the text is stored as the key
        // passphrase through setPassphrase.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.connection_passphrase);

        LinearLayout lay = new LinearLayout(activity);
        lay.setOrientation(LinearLayout.VERTICAL);

        final EditText editText = new EditText(activity);
        CheckBox showPassCheckbox = new CheckBox(activity);
        showPassCheckbox.setChecked(false);
        // Показывает текст пароля, по умочанию, true :)
        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Для показывание/скрыния пароля
        showPassCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });
        showPassCheckbox.setText(R.string.show_passphrase);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        lay.addView(editText);
        lay.addView(showPassCheckbox);
        builder.setView(lay);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The passphrase is set on the connection before the folder picker uses it.
                connection.setPassphrase(editText.getText().toString());
                showPathPickDialog(connection, actionMode);
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    // Показывает диалог с файлами в соединении, для того чтоб выбрать место для "вставки" файлов
    public void showPathPickDialog(Connection connection, final ActionMode actionMode) {
        // A new adapter for the chosen connection, separate from the main list adapter that this
        // local name shadows.
        final FileSystemAdapter adapter = getPathPickAdapter(connection);
        FileManagerFragment.setDefaultFileExtentions(adapter);

        // The dialog is built on the top-most parent activity, found by walking getParent until it
        // returns null.
        Activity a = activity;
        // Ищем корневую активность, от которой будет показан диалог
        while (a.getParent() != null) {
            a = a.getParent();
        }

        // Saved in the field so that openProgressBar can reach the overlay inside this view while
        // a paste runs.
        fmDialogView = activity.getLayoutInflater().inflate(R.layout.dialog_pick_path, null);
        ListView fileList = (ListView) fmDialogView.findViewById(R.id.fm_dialog_list);
        fileList.setAdapter(adapter);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap on a row passes that row's FileData to showFS, which drives navigation
                // inside the picker.
                adapter.showFS((FileData) adapterView.getItemAtPosition(i));
            }
        });
        // Called with null to fill the picker with its first listing before the dialog appears.
        adapter.showFS(null);

        pathSelectDialog = new AlertDialog.Builder(a)
                .setTitle(R.string.pick_path)
                .setCancelable(false)
                .setPositiveButton(R.string.copy_here, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        adapter.pasteFile(copiedToOtherFs, true, adapter.getEncoding());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setView(fmDialogView)
                .create();
        // Для того что-бы закрывать диалог, после вставки.
        pathSelectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = pathSelectDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pastes the files copied by the move item into the picker's current
                        // location, using the picker adapter's own encoding.
                        adapter.pasteFile(copiedToOtherFs, true, adapter.getEncoding());
                        actionMode.finish();
                    }
                });
            }
        });
        pathSelectDialog.show();
    }

    public FileSystemAdapter getPathPickAdapter(Connection conn) {
        // Passing this as the FileManagerInterface gives the new adapter access to openProgressBar
        // and onPostPaste here; it is also flagged as used inside a dialog.
        FileSystemAdapter adapter = new FileSystemAdapter(activity, conn, this);
        adapter.setItDialogUse(true);
        return adapter;
    }

    /**
     * Получить адаптер из БД с данными о соединениях.
     */
    private ConnectionArrayAdapter getConnectionAdapter() {
        // Loads the file connections linked to the current connection's id and wraps them in an
        // adapter for the picker list.
        ConnectionDAO dataSource = new ConnectionDAO(activity);
        List<Connection> values = dataSource.getConnectionsFileConnections(
                activity.getCurrentConnection().getId());
        ConnectionArrayAdapter adapter = new ConnectionArrayAdapter(activity, values);
        adapter.notifyDataSetChanged();
        return adapter;
    }

    private void setSubtitle(ActionMode mode, final int checkedCount) {
        // With 0 rows only the subtitle is cleared. Any other count replaces the title, so 3 rows
        // gives the title "3".
        switch (checkedCount) {
            case 0:
                mode.setSubtitle(null);
                break;
            default:
                mode.setTitle(String.valueOf(checkedCount));
                break;
        }
    }

    public List<FileData> getSelectedFiles() {
        List<FileData> files = new ArrayList<>();
        // The array may keep entries whose value is false for rows that were unchecked, so only
        // true values are taken. Keys come in ascending order, so files follow list order.
        SparseBooleanArray selected = listView.getCheckedItemPositions();
        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i)) {
                files.add((FileData) listView.getItemAtPosition(selected.keyAt(i)));
            }
        }
        return files;
    }

    /**
     * Puts the command first and then one name per file: "COPY" with files x and y gives {"COPY",
     * "x", "y"}, and an empty list gives just {"COPY"}.
     */
    public String[] formCommandToExecute(String command, List<FileData> files) {
        List<String> result = new ArrayList<>();
        result.add(command);
        for (FileData data : files) {
            result.add(data.name);
        }
        return result.toArray(new String[]{});
    }

    /**
     * Returns the dialog unshown, with the field pre-filled with the old name; the caller shows
     * it, and yesAction reads the new text through newFileNameEditText.
     */
    public AlertDialog createRenameDialog(String oldFileName, DialogInterface.OnClickListener yesAction) {
        LayoutInflater inflater = (LayoutInflater) listView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View confirmationDialogView = inflater.inflate(R.layout.dialog_rename_file, null);
        newFileNameEditText = (EditText) confirmationDialogView.findViewById(R.id.newFileName);
        newFileNameEditText.setText(oldFileName);
        AlertDialog.Builder builder = new AlertDialog.Builder(listView.getContext());
        builder.setView(confirmationDialogView);
        builder.setNegativeButton(listView.getContext().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setTitle(R.string.file_renaming_header);
        builder.setPositiveButton(listView.getContext().getString(R.string.ok), yesAction);
        return builder.create();
    }

    /**
     * Returns an unshown dialog: OK runs yesAction and Cancel only closes it.
     */
    private AlertDialog createConfirmationDialog(String message, String title, DialogInterface.OnClickListener yesAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(listView.getContext())
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(listView.getContext().getString(R.string.ok), yesAction)
                .setNegativeButton(listView.getContext().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        return builder.create();
    }

    public List<FileObject> getCopiedFiles() {
        return copiedFiles;
    }

    public void setCopiedFiles(List<FileObject> copiedFiles) {
        this.copiedFiles = copiedFiles;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public MainActivity getAct() {
        return activity;
    }

    @Override
    public void openProgressBar(boolean bool) {
        // Блокируем, или разблокирует диалог с выбором файл перемещения
        LinearLayout bsProgress = (LinearLayout) fmDialogView.findViewById(R.id.blockingProgressBarInPickPath);
        if (bool) {
            // The overlay is raised and given a click listener only when it is not already
            // visible, so repeated calls with true change nothing.
            if (bsProgress.getVisibility() != View.VISIBLE) {
                bsProgress.bringToFront();
                bsProgress.setVisibility(View.VISIBLE);
                // An empty click listener makes the overlay take every tap, so the picker cannot
                // be used while it is shown.
                bsProgress.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Блокируем любое событие на диалоге, пока сами не разблокируем
                    }
                });
            }
        } else {
            // Hiding with GONE gives the picker's list back its taps.
            bsProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTaskStillRunning(boolean bool) {

    }

    @Override
    public void setCommandToSend(String text) {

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

    @Override
    public void onPostPaste(Boolean resultInBoolean, Boolean toTemp, String... somedata) {
        // The overlay is always removed. On failure the picker stays open so another folder can be
        // tried; toTemp and somedata are not read here.
        openProgressBar(false);
        if (resultInBoolean) {
            // Only a successful paste closes the picker, because its button handler no longer
            // dismisses it.
            pathSelectDialog.dismiss();
            Toast.makeText(activity, activity.getString(R.string.suc_copied), Toast.LENGTH_LONG).show();
        }
    }
}
