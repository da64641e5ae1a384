/*
 * Runs an interactive SSH shell on a background thread and mirrors it into a terminal fragment.
 * doInBackground opens a JSch session and shell channel, then loops every 10 ms: it takes the
 * fragment's pending command, writes it to the channel, clears it, and drains any output, which
 * printOutput filters and passes to onProgressUpdate on the UI thread. Key presses arrive as
 * commands prefixed with Data.PROGRESS_UPDATE_SIGNAL, and a tab starts shell completion, tracked
 * by volatile flags shared by the worker and UI threads. The TextWatcher callbacks collect text
 * typed after a completion so that only this text is sent with the next command.
 */
package org.nortavik.unixadmin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.Toast;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.activities.FileManagerInterface;
import org.nortavik.unixadmin.activities.TerminalFragment;

public class SshConnectionTask extends AsyncTask<Connection, CharSequence, Void> implements TextWatcher {


    /**
     * Set when a tab is written, so the read loop treats the next chunks as the shell's echo or
     * completion rather than plain output.
     */
    private volatile boolean isTabSent = false;
    /**
     * Stays set from the first tab until the next full command, so later tabs send only the tab
     * byte and that command sends only the new text.
     */
    private volatile boolean isTabSentForOut = false;
    /**
     * Set by a further tab with no typing in between; the completion output then goes to the
     * terminal instead of into the input.
     */
    private volatile boolean isTabSentTwiceAndMore = false;
    /**
     * Makes the read loop drop one chunk that was already used as a completion.
     */
    private volatile boolean skip = false;
    /**
     * Set by an edit after the last key press; together with difference it decides what the next
     * command sends after a completion.
     */
    private volatile boolean textChanged = false;
    /**
     * Set when the shell echoes the input text back unchanged, so the completion that follows is
     * appended to the input rather than replacing it.
     */
    private volatile boolean append = false;

    /**
     * Input text at the last afterTextChanged, compared with the new text to find what changed.
     */
    private String previousText;
    private volatile String difference;

    private SharedPreferences preferences;

    private volatile FileManagerInterface termFragment;

    /**
     * The preferences are read here, so fm.getAct() must already return a usable Context.
     */
    public SshConnectionTask(FileManagerInterface fm){
        this.termFragment = fm;
        preferences = PreferenceManager.getDefaultSharedPreferences(termFragment.getAct());
    }

    /**
     * Marks the task as running and drops any stale command so that the loop does not send it on
     * connect.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("", "onPreExecute");
        termFragment.setTaskStillRunning(true);
        termFragment.setCommandToSend(null);
        termFragment.openProgressBar(true);
    }

    @Override
    protected Void doInBackground(Connection... connection) {
        Log.i(getClass().getName(), "doInBackground");
        JSch jsch = new JSch();
        Channel channel = null;
        Session session = null;
        OutputStream ops = null;
        PrintStream ps = null;
        try {
            // Only the first connection passed to execute is used.
            session = jsch.getSession(connection[0].getLogin(), connection[0].getAddress(), (int) connection[0].getPort());
            File knownHosts = knownHostsFile(termFragment.getAct());
            session.setConfig("StrictHostKeyChecking", hostKeyChecking(knownHosts, connection[0]));
            jsch.setKnownHosts(knownHosts.getPath());
            session.setPassword(connection[0].getPassword());
            // A passphrase is used only together with a non-empty private key; the password is set
            // in every case, so both are offered to the server.
            if(connection[0].getPrivKey().length() != 0 && connection[0].getPassphrase().length() != 0){
                jsch.addIdentity(connection[0].getPrivKey(), connection[0].getPassphrase());
            } else if(connection[0].getPrivKey().length() != 0){
                jsch.addIdentity(connection[0].getPrivKey());
            }
            session.connect((int) connection[0].getTimeout());
            channel = session.openChannel("shell");
            InputStream input = channel.getInputStream();
            channel.connect((int) connection[0].getTimeout());
            ops = channel.getOutputStream();
            ps = new PrintStream(ops, true);
            ((ChannelShell) channel).setPty(true);
            Log.i(getClass().getName(), "Connection estableshed");
            byte[] buff = new byte[10024];
            // Ends on cancel, when the channel closes, or through the catch on any error; the 10
            // ms sleep stops the poll from spinning.
            while (!isCancelled()){
                if(termFragment.getCommandToSend() != null){
                    Log.i(getClass().getName(), "String to send recieved: " + termFragment.getCommandToSend());
                    StringBuilder sb = new StringBuilder();
                    // key command: the byte code of the key follows the flag after a space
                    if(termFragment.getCommandToSend().startsWith(Data.PROGRESS_UPDATE_SIGNAL)){
                        textChanged = false;
                        difference = "";
                        // Byte 9 is the tab key. On the first tab the whole input line is written
                        // before it so the shell can complete that line; on later tabs the shell
                        // already holds the line, so only the tab is sent.
                        if(termFragment.getCommandToSend().split(" ")[1].equals("9")){
                            if(!isTabSentForOut){
                                for (char c : termFragment.getInputConsole().getText().toString().toCharArray()) {
                                    ops.write(c);
                                    sb.append(c);
                                }
                            } else {
                                isTabSentTwiceAndMore = true;
                            }
                            isTabSent = true;
                            isTabSentForOut = true;
                        }
                        // Byte.parseByte accepts only 0–127; any other code throws and ends the
                        // session through the catch.
                        ops.write(Byte.parseByte(termFragment.getCommandToSend().split(" ")[1]));
                        sb.append(termFragment.getCommandToSend().split(" ")[1]);
                        ops.flush();
                        Log.e(getClass().getName(), "WE HAVE SENT: " + sb.toString());
                    } else {
                        // After a completion the shell's line already holds the input plus the
                        // completion, so only text typed since then goes out with the newline.
                        // Example: "cd Doc" completes to "cd Documents/", the user types "x", and
                        // "x" followed by a newline is sent.
                        if(isTabSentForOut){
                            if(difference != null && textChanged){
                                ps.println(difference);
                            } else {
                                ps.println("");
                            }
                            isTabSentForOut = false;
                            isTabSentTwiceAndMore = false;
                        } else {
                            // println adds the line separator, and the PrintStream autoflushes, so
                            // the command goes out at once.
                            ps.println(termFragment.getCommandToSend());
                        }
                        publishProgress(Data.PROGRESS_UPDATE_SIGNAL);
                    }
                    // Marks the command as consumed so that the next pass does not send it again.
                    termFragment.setCommandToSend(null);
                }
                // Drains only what is already buffered, so the loop goes back to check for
                // commands without blocking; each read takes at most 1024 bytes.
                while (input.available() > 0) {
                    int readBytes = input.read(buff, 0, 1024);
                    if (readBytes < 0) {
                        break;
                    }
                    CharSequence text;
                    // Decodes with the connection's charset name, or with UTF-8 when none is set.
                    if(connection[0].getCharset() != null){
                        text = new String(buff, 0, readBytes, connection[0].getCharset());
                    } else {
                        text = new String(buff, 0, readBytes, "UTF-8");
                    }

                    if(isTabSent){
                        // An exact echo of the input means the shell only wrote the line back. The
                        // flag makes the later completion append, and isTabSent stays set so that
                        // this chunk is not printed.
                        if(text.equals(termFragment.getInputConsole().getText().toString())){
                            append = true;
                        } else {
                            if(isTabSentTwiceAndMore){
                                printOutput(text);
                            } else {
                                char lastChar = text.charAt(text.length() - 1);
                                // a trailing bell means the shell found no completion
                                if(lastChar != 7){
                                    publishProgress(Data.PROGRESS_TAB, text);
                                }
                            }
                            // Tab handling ends with this chunk; skip keeps the general print
                            // below from showing the chunk a second time.
                            isTabSent = false;
                            skip = true;
                        }
                    }

                    if (!skip && !isTabSent) {
                        printOutput(text);
                    }
                    skip = false;
                }
                if (channel == null || channel.isClosed()) {
                    break;
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    Log.e("", "", e);
                }
            }
        } catch (Throwable e) {
            Log.e(getClass().getName(), "", e);
            publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.getMessage());
        } finally {
            // Runs on every exit path; the running flag is cleared last, after the channel and
            // session are closed.
            Log.i(getClass().getName(), "finally");
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
            if (session != null && session.isConnected()) {
                session.disconnect();
            }
            if (ops != null) {
                try {
                    ops.close();
                } catch (IOException e) {
                    Log.e("", "", e);
                }
            }
            if (ps != null) {
                ps.close();
            }
            termFragment.setTaskStillRunning(false);
        }
        return null;
    }

    /**
     * Trust on first use: "no" stores the key of a host not met before in the file, and "yes"
     * refuses any other key for a host already stored there.
     */
    public static String hostKeyChecking(File knownHosts, Connection connection) throws JSchException, IOException {
        // createNewFile creates an empty file only when none exists, so setKnownHosts has a file
        // to read on first use.
        knownHosts.createNewFile();
        JSch jsch = new JSch();
        jsch.setKnownHosts(knownHosts.getPath());
        // Keys for a port other than 22 are stored under "[host]:port"; for example, host h on
        // port 2222 becomes "[h]:2222".
        String host = connection.getPort() == 22 ? connection.getHost() : "[" + connection.getHost() + "]:" + connection.getPort();
        // getHostKey with a null type returns every stored key for the host; if there are none,
        // this is the first contact.
        return jsch.getHostKeyRepository().getHostKey(host, null).length == 0 ? "no" : "yes";
    }

    /**
     * The app's file of known SSH host keys, shared by the terminal and SFTP.
     */
    public static File knownHostsFile(Context context) {
        return new File(context.getFilesDir(), "known_hosts");
    }

    private void printOutput(CharSequence cs){
        // A backspace followed by a carriage return becomes a line break.
        CharSequence output = ((String) cs).replaceAll("\b\r", "\r\n");
        // Progress updates run in order, so the terminal is emptied before this chunk is appended.
        if (Data.REGEX_CLEAR_SCREEN_CHECK.matcher(output).find()) {
            publishProgress(Data.PROGRESS_CLEAR_SCREEN);
        }
        // Colours are applied before the special symbols are removed, because colorize needs the
        // escape codes to find its ranges and TextUtils.concat keeps the spans during removal.
        if (((GlobalSaver) termFragment.getAct().getApplication()).isPremium() && preferences.getBoolean("ssh_on_off_text_highlighting", true) && Data.REGEX_COLOR_CHECK.matcher(output).find()) {
            output = TerminalHelper.colorize(output);
        }
        if (preferences.getBoolean("ssh_hide_spec_characters", true)) {
            output = TerminalHelper.removeSpecSimbols(output);
        }
        publishProgress(output);
    }

    @Override
    protected void onProgressUpdate(CharSequence... values) {
        super.onProgressUpdate(values);
        Log.i("", "onProgressUpdate");
        // values[0] is either a control signal or a chunk of output; the error and tab signals
        // carry their payload in values[1].
        if (Data.PROGRESS_UPDATE_SIGNAL.equals(values[0])) {
            termFragment.openProgressBar(false);
        } else if (Data.PROGRESS_ERROR_SIGNAL.equals(values[0])) {
            Toast.makeText(termFragment.getAct(), termFragment.getAct().getString(R.string.error_during_connection) + "; " + values[1], Toast.LENGTH_LONG).show();
        } else if(Data.PROGRESS_CLEAR_SCREEN.equals(values[0])){
            termFragment.getTerminal().setText("");
        } else if(Data.PROGRESS_TAB.equals(values[0])){
            if(append){
                termFragment.getInputConsole().append(values[1]);
                append = false;
            } else {
                termFragment.getInputConsole().setText(values[1]);
            }
            // Cleared after the input is set, so the completion placed there is not resent as
            // typed text.
            textChanged = false;
            difference = "";
        } else {
            termFragment.getTerminal().append(values[0]);
            // This handler belongs to the UI thread; the 50 ms delay lets the view lay out the new
            // text before it scrolls to the end.
            final Handler han = new Handler();
            han.postDelayed(new Runnable() {
                @Override
                public void run() {
                    termFragment.getScrollView().fullScroll(ScrollView.FOCUS_DOWN);
                    termFragment.getInputConsole().requestFocus();
                }
            }, 50);
        }
        termFragment.openProgressBar(false);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Log.i("", "onPostExecute");
        termFragment.openProgressBar(false);
    }

    public void setTermFragment(TerminalFragment termFragment) {
        this.termFragment = termFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable charSequence) {
        // Any edit ends a streak of repeated tabs. StringUtil.difference returns what the longer
        // text has beyond the shorter, so going from "cd Documents/" to "cd Documents/x" adds "x".
        isTabSentTwiceAndMore = false;
        textChanged = true;
        String added = StringUtil.difference(previousText, charSequence.toString());
        if (added != null) {
            difference = difference + added;
        }
        previousText = charSequence.toString();
    }
}
