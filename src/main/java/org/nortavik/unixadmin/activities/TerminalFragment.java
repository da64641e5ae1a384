/*
 * Runs an interactive SSH or Telnet terminal screen for one Connection taken from the fragment
 * arguments. onResume either starts a connection task for the protocol or, if the application
 * object already holds one, gives that task this fragment again, so a session survives the
 * fragment being rebuilt. Typed commands, the Tab key and the signal dialog all pass work on by
 * writing the volatile commandToSend field, which the FileManagerInterface getters and setters
 * expose along with the terminal views. Sent commands are also kept in a shared-preferences
 * history per protocol, browsed with the back and forward buttons. The menu refreshes, disconnects
 * or exits, and the refresh and disconnect actions release the shared task first.
 */
package org.nortavik.unixadmin.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;

import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.util.ActivityHelper;
import org.nortavik.unixadmin.util.Connection;
import org.nortavik.unixadmin.util.Data;
import org.nortavik.unixadmin.util.GlobalSaver;
import org.nortavik.unixadmin.util.SshConnectionTask;
import org.nortavik.unixadmin.util.TelnetConnectionTask;

public class TerminalFragment extends Fragment implements FileManagerInterface {

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can already read preferences and
     * build the ActivityHelper from it.
     */
    private MainActivity mActivity;
    private SharedPreferences preferences;

    private String TAG = "TerminalFragment";

    private TextView terminal;
    private TextView connectionStringInTerminal;
    private EditText inputConsole;
    private Button sendButton;
    private ScrollView scrollView;

    private ActivityHelper activityHelper;
    /**
     * Only initSession assigns this; a task picked up again in onResume lives in the application
     * object and is not stored here.
     */
    private AsyncTask<Connection, CharSequence, Void> task;

    /**
     * Hand-off slot for outgoing commands; volatile, so writes made here on the main thread are
     * visible to any other thread that reads it.
     */
    private volatile String commandToSend = null;
    /**
     * Written through setTaskStillRunning and polled by Refresh to learn when an old task has
     * wound down.
     */
    private volatile boolean isTaskStillRunning;

    private Connection connection;
    private boolean isNewConnection;
    private String terminalText;
    private String terminalCommand;

    /**
     * Cursor into this protocol's history list: it starts one past the newest entry, moves with
     * the history buttons, and is reset after each sent command.
     */
    private int currentIndexInHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        Log.i(TAG, "onCreate");
        // Expected to carry the Connection; later code calls connection.getProtocol() with no null
        // check, so missing arguments fail in onCreateView.
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            connection = (Connection) arguments.getSerializable(Data.CONNECTION);
            // The arguments outlive a recreation, so only a first creation counts as new.
            isNewConnection = savedInstanceState == null && arguments.getBoolean(Data.IS_NEW_CONNECTION, false);
            terminalText = arguments.getString(Data.TERMINAL_TEXT);
            terminalCommand = arguments.getString(Data.TERMINAL_COMMAND);
        }
        // For a new connection the carried text is dropped and the shared task slot emptied, so
        // onResume starts a fresh session instead of picking up an old one.
        if (isNewConnection) {
            terminalText = null;
            terminalCommand = null;
            ((GlobalSaver) mActivity.getApplication()).setTerminalConnectionTask(null);
        }
        setHasOptionsMenu(true);
        activityHelper = new ActivityHelper(mActivity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Log.i(TAG, "onCreateOptionsMenu");
        menuInflater.inflate(R.menu.terminal_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.i(TAG, "onPrepareOptionsMenu");
        MenuItem refreshItem = menu.findItem(R.id.m_refresh);
        MenuItem disconnectItem = menu.findItem(R.id.m_disconnect);
        MenuItem exit = menu.findItem(R.id.m_exit);
        MenuItem sendSignal = menu.findItem(R.id.m_sendSignal);
        MenuItem cleanHistory = menu.findItem(R.id.m_cleanHistory);

        Fragment connectionListFragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.connection_list);

        // it's two fragment enabled mode
        if (connectionListFragment != null && connectionListFragment instanceof ConnectionListFragment) {
            exit.setVisible(false);
        }

        // Listeners are attached each time the menu is prepared, replacing the earlier listener on
        // the same item.
        sendSignal.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                createSignalsDialog();
                return true;
            }
        });

        exit.setOnMenuItemClickListener(new Exit());
        refreshItem.setOnMenuItemClickListener(new Refresh());
        disconnectItem.setOnMenuItemClickListener(new Disconnect());

        cleanHistory.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // clear() wipes the whole history file, so the entries and size counters of every
                // protocol are removed, not only this connection's.
                SharedPreferences keyValues = mActivity.getSharedPreferences(Data.HISTORY, Context.MODE_PRIVATE);
                SharedPreferences.Editor historyValuesEditor = keyValues.edit();
                historyValuesEditor.clear();
                historyValuesEditor.commit();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = layoutInflater.inflate(R.layout.fragment_terminal, null);

        terminal = (TextView) view.findViewById(R.id.terminal);
        inputConsole = (EditText) view.findViewById(R.id.console_input);
        sendButton = (Button) view.findViewById(R.id.send_button);
        scrollView = (ScrollView) view.findViewById(R.id.scroller);
        terminal.requestFocus();

        Button historyBack = (Button) view.findViewById(R.id.history_back);
        Button historyForward = (Button) view.findViewById(R.id.history_forward);
        historyBack.setOnClickListener(new HistoryWorker());
        historyForward.setOnClickListener(new HistoryWorker());

        SharedPreferences historyValues = mActivity.getSharedPreferences(Data.HISTORY, Context.MODE_PRIVATE);
        // History keys are per protocol: size_SSH holds the count and 0_SSH, 1_SSH and so on hold
        // the commands, so all SSH connections share one list.
        currentIndexInHistory = historyValues.getInt("size_" + connection.getProtocol(), 0);

        // Restores the text carried in the arguments; for a new connection onCreate nulled both,
        // which leaves the views empty.
        terminal.setText(terminalText);
        inputConsole.setText(terminalCommand);
        // No suggestions is the default; the use_suggestion setting replaces the whole input type,
        // which drops that flag.
        inputConsole.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (preferences.getBoolean("use_suggestion", false))
            inputConsole.setInputType(InputType.TYPE_CLASS_TEXT);

        connectionStringInTerminal = (TextView) view.findViewById(R.id.connectionStringInTerminal);
        connectionStringInTerminal.setText(connection.buildConnectionString());
        applyPreferences(view);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCommand();
            }
        });

        inputConsole.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean done = false;
                // Only the key-down half is acted on, so one press sends once; returning true
                // consumes the key so the field does not also insert it.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    setCommand();
                    inputConsole.requestFocus();
                    done = true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_TAB) {
                    // Tab hands over the same value as the first item of the signal dialog.
                    commandToSend = Data.PROGRESS_UPDATE_SIGNAL + " 9";
                    done = true;
                }
                return done;
            }
        });
        return view;
    }

    private void applyPreferences(View view) {
        // Each protocol reads its own set of keys; a protocol other than SSH or TELNET keeps the
        // layout defaults and only gets the black connection-string bar.
        if (connection.getProtocol().equalsIgnoreCase("SSH")) {
            // Font size and style are stored as strings and parsed here; the settings offer them
            // only as lists of numbers.
            terminal.setTextSize(Float.parseFloat(preferences.getString("ssh_font_size_new", "14")));
            terminal.setTypeface(Typeface.create(preferences.getString("ssh_font_type", "DEFAULT"), Integer.valueOf(preferences.getString("ssh_font_typeface", "0"))));
            terminal.setTextColor(preferences.getInt("ssh_font_color", Color.WHITE));
            view.setBackgroundColor(preferences.getInt("ssh_back_color", Color.BLACK));
            inputConsole.setTypeface(Typeface.create(preferences.getString("ssh_font_type", "DEFAULT"), Integer.valueOf(preferences.getString("ssh_font_typeface", "0"))));
        } else if (connection.getProtocol().equalsIgnoreCase("TELNET")) {
            terminal.setTextSize(Float.parseFloat(preferences.getString("telnet_font_size_new", "14")));
            terminal.setTypeface(Typeface.create(preferences.getString("telnet_font_type", "DEFAULT"), Integer.valueOf(preferences.getString("telnet_font_typeface", "0"))));
            terminal.setTextColor(preferences.getInt("telnet_font_color", Color.WHITE));
            view.setBackgroundColor(preferences.getInt("telnet_back_color", Color.BLACK));
            inputConsole.setTypeface(Typeface.create(preferences.getString("telnet_font_type", "DEFAULT"), Integer.valueOf(preferences.getString("telnet_font_typeface", "0"))));
        }
        connectionStringInTerminal.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // The task slot lives in the application object, so it survives the fragment and activity
        // being rebuilt; an existing task is only given this new fragment to report to.
        if (((GlobalSaver) mActivity.getApplication()).getTerminalConnectionTask() == null) {
            initSession();
        } else {
            if (((GlobalSaver) mActivity.getApplication()).getTerminalConnectionTask() instanceof SshConnectionTask)
                ((SshConnectionTask) ((GlobalSaver) mActivity.getApplication()).getTerminalConnectionTask()).setTermFragment(this);
            else if (((GlobalSaver) mActivity.getApplication()).getTerminalConnectionTask() instanceof TelnetConnectionTask)
                ((TelnetConnectionTask) ((GlobalSaver) mActivity.getApplication()).getTerminalConnectionTask()).setTermFragment(this);
        }
    }

    private void initSession() {
        Log.i(TAG, "initSession");
        if (connection.getProtocol().equalsIgnoreCase("SSH")) {
            task = new SshConnectionTask(this);
            // Only the SSH task also watches the input field; the cast needs SshConnectionTask to
            // implement TextWatcher.
            inputConsole.addTextChangedListener((TextWatcher) task);
        } else if (connection.getProtocol().equalsIgnoreCase("TELNET"))
            task = new TelnetConnectionTask(this);

        // From Honeycomb on, plain execute() runs tasks one at a time on a single background
        // thread, so the thread pool is used to keep a long-lived session from blocking other
        // AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connection);
        else
            task.execute(connection);
        ((GlobalSaver) mActivity.getApplication()).setTerminalConnectionTask(task);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is put in the bundle; a rebuilt fragment gets its connection from the arguments
        // and its session from the application object.
        Log.i(TAG, "onSaveInstanceState");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MainActivity.interstitial != null && MainActivity.interstitial.isReady()) {
            // Math.random() lies in [0, 1), so about one start in five shows the ad, and the next
            // ad is requested right after it is shown.
            if (Math.random() > 0.8) {
                MainActivity.interstitial.show();
                AdRequest adRequest = new AdRequest();
                MainActivity.interstitial.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    private void setCommand() {
        // An empty line is still handed over; only non-empty commands reach the history.
        commandToSend = inputConsole.getText().toString();
        if (commandToSend.length() > 0) addCommandToPref(commandToSend);
        inputConsole.setText(null);
    }

    private void addCommandToPref(String command) {
        SharedPreferences keyValues = mActivity.getSharedPreferences(Data.HISTORY, Context.MODE_PRIVATE);
        SharedPreferences.Editor historyValuesEditor = keyValues.edit();
        // Worked example: with size 3 and entry 2_SSH equal to ls, sending ls stores nothing and
        // sets the cursor to 3; sending pwd writes 3_SSH, size 4 and cursor 4. With size 0 the
        // lookup key is -1_SSH, which is absent and yields the empty default, so a first command
        // is stored.
        int size = keyValues.getInt("size_" + connection.getProtocol(), 0);
        // skip the command if it repeats the last one stored
        if (!keyValues.getString((size - 1) + "_" + connection.getProtocol(), "").equals(command)) {
            historyValuesEditor.putString(size + "_" + connection.getProtocol(), command);
            historyValuesEditor.putInt("size_" + connection.getProtocol(), size + 1);
            currentIndexInHistory = size + 1;
        } else {
            // The repeated command is the newest entry already, so the cursor goes one past it.
            currentIndexInHistory = size;
        }
        historyValuesEditor.commit();
    }

    private void release() {
        // Does nothing when no task is held. cancel(false) only flags the task and does not
        // interrupt its thread, so it may keep running briefly; the text watcher is removed only
        // when this instance's task field holds it.
        if (((GlobalSaver) getAct().getApplication()).getTerminalConnectionTask() != null) {
            if (task instanceof TextWatcher) inputConsole.removeTextChangedListener((TextWatcher) task);
            ((GlobalSaver) getAct().getApplication()).getTerminalConnectionTask().cancel(false);
            ((GlobalSaver) getAct().getApplication()).setTerminalConnectionTask(null);
        }
    }

    public void createSignalsDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.select_signal)
                .setItems(R.array.signal_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list position maps to a fixed number appended after
                        // Data.PROGRESS_UPDATE_SIGNAL and a space, so this order must match
                        // R.array.signal_array; any other position leaves commandToSend as it was.
                        switch (which) {
                            case 0:
                                commandToSend = Data.PROGRESS_UPDATE_SIGNAL + " 9";
                                break;
                            case 1:
                                commandToSend = Data.PROGRESS_UPDATE_SIGNAL + " 19";
                                break;
                            case 2:
                                commandToSend = Data.PROGRESS_UPDATE_SIGNAL + " 17";
                                break;
                            case 3:
                                commandToSend = Data.PROGRESS_UPDATE_SIGNAL + " 3";
                                break;
                            case 4:
                                commandToSend = Data.PROGRESS_UPDATE_SIGNAL + " 28";
                                break;
                            case 5:
                                commandToSend = Data.PROGRESS_UPDATE_SIGNAL + " 26";
                                break;
                            case 6:
                                commandToSend = Data.PROGRESS_UPDATE_SIGNAL + " 4";
                                break;
                            case 7:
                                commandToSend = Data.PROGRESS_UPDATE_SIGNAL + " 8";
                                break;
                            default:
                                break;
                        }
                    }
                })
                .create();
        alertDialog.show();
    }

    @Override
    public void setTaskStillRunning(boolean taskStillRunning) {
        isTaskStillRunning = taskStillRunning;
    }

    @Override
    public void setCommandToSend(String commandToSend) {
        this.commandToSend = commandToSend;
    }

    @Override
    public MainActivity getAct() {
        return mActivity;
    }

    @Override
    public void onPostPaste(Boolean result, Boolean isToTempDir, String... params) {
    }

    @Override
    public void openProgressBar(boolean isSetting) {
        Log.i(TAG, "setProgressBar(" + isSetting + ")");
        activityHelper.openProgressBar(isSetting);
    }

    @Override
    public String getCommandToSend() {
        return commandToSend;
    }

    @Override
    public TextView getTerminal() {
        return terminal;
    }

    @Override
    public EditText getInputConsole() {
        return inputConsole;
    }

    public Button getSendButton() {
        return sendButton;
    }

    @Override
    public ScrollView getScrollView() {
        return scrollView;
    }

    private class Refresh implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The task is released first so the wait below waits for this task to wind down, not
            // for a live one.
            release();
            terminal.setText(null);
            openProgressBar(true);
            // Checks again every 10 ms, without holding the main thread, until the connection task
            // reports through setTaskStillRunning(false) that it has stopped. release() cancels
            // with cancel(false), which does not interrupt the task, so the old task must finish
            // on its own before a new one starts.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // isAdded() stops a fragment that was removed in the meantime from starting a
                    // session it can no longer show.
                    if (isTaskStillRunning) {
                        handler.postDelayed(this, 10);
                    } else if (isAdded()) {
                        initSession();
                    }
                }
            });
            return true;
        }
    }

    private class Disconnect implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The session is released before the fragment is removed and the activity rebuilt, so
            // the application object holds no task when the rebuilt activity starts.
            release();
            mActivity.setCurrentConnection(null);
            mActivity.getSupportFragmentManager().beginTransaction().remove(TerminalFragment.this).commit();
            mActivity.recreate();
            return true;
        }
    }

    private class Exit implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            mActivity.releaseAll();
            return true;
        }
    }

    private class HistoryWorker implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SharedPreferences historyValues = mActivity.getSharedPreferences(Data.HISTORY, Context.MODE_PRIVATE);
            int size = historyValues.getInt("size_" + connection.getProtocol(), 0);
            // Both buttons share this handler and are told apart by view id; an empty history
            // shows a notice and leaves the cursor unchanged.
            if (size == 0) {
                Toast.makeText(getAct(), R.string.command_history_empty, Toast.LENGTH_LONG).show();
                return;
            }
            if (view.getId() == R.id.history_back) {
                if (currentIndexInHistory == 0) return;
                // Back pre-decrements, so from the starting cursor 3 with size 3 the first press
                // shows entry 2, and a press at cursor 0 does nothing.
                inputConsole.setText(historyValues.getString((--currentIndexInHistory) + "_" + connection.getProtocol(), ""));
            } else {
                // Forward stops at the newest entry: with size 3 and cursor 2 it shows entry 2
                // again and the cursor stays 2; from cursor 3 it also shows entry 2 without
                // moving.
                if (currentIndexInHistory < size - 1)
                    inputConsole.setText(historyValues.getString((++currentIndexInHistory) + "_" + connection.getProtocol(), ""));
                else
                    inputConsole.setText(historyValues.getString((size - 1) + "_" + connection.getProtocol(), ""));
            }
        }
    }

    /**
     * These getters return the values read in onCreate, not the current view text; terminalText
     * and terminalCommand are null for a new connection.
     */
    public boolean isNewConnection() {
        return isNewConnection;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getTerminalText() {
        return terminalText;
    }

    public String getTerminalCommand() {
        return terminalCommand;
    }
}
