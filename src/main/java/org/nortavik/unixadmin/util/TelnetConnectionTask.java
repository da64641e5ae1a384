/*
 * Runs a telnet session on background threads and shows it in a terminal fragment. doInBackground
 * sets up VT100 terminal-type, echo and suppress-go-ahead options and connects. It then starts a
 * TelnetReader thread that blocks on the socket and posts decoded, filtered chunks to the Handler
 * h, which appends them to the terminal. The task's own thread only polls the fragment for a
 * pending command, writes it and clears it; key presses arrive as Data.PROGRESS_UPDATE_SIGNAL
 * followed by a byte code. Cancelling ends the write loop, and the finally block disconnects the
 * client.
 */
package org.nortavik.unixadmin.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.activities.FileManagerInterface;
import org.nortavik.unixadmin.activities.TerminalFragment;

public class TelnetConnectionTask extends AsyncTask<Connection, CharSequence, Void> {

    private static final String TAG = TelnetConnectionTask.class.getSimpleName();

    private volatile FileManagerInterface termFragment;

    private SharedPreferences preferences;

    /**
     * Charset name from the connection, read on the reader thread; null means US-ASCII.
     */
    private String encoding;

    /**
     * AsyncTask must be created on the main thread, so this handler runs on the UI thread and can
     * touch the views.
     */
    Handler h = new Handler() {
        public void handleMessage(Message msg) {
            addTextToTextView((CharSequence) msg.obj);
        }
    };

    public TelnetConnectionTask(FileManagerInterface fm){
        this.termFragment = fm;
        preferences = PreferenceManager.getDefaultSharedPreferences(termFragment.getAct());
    }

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
        encoding = connection[0].getCharset();
        TelnetClient tc = new TelnetClient();
        // In Commons Net the flags after the name are initlocal, initremote, acceptlocal and
        // acceptremote; here the client only accepts a request to send its terminal type.
        TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler("VT100", false, false, true, false);
        EchoOptionHandler echoopt = new EchoOptionHandler(true, false, true, false);
        SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true, true, true, true);
        // If the options cannot be registered, the error is reported but the connection is still
        // attempted.
        try {
            tc.addOptionHandler(ttopt);
            tc.addOptionHandler(echoopt);
            tc.addOptionHandler(gaopt);
        } catch (InvalidTelnetOptionException e) {
            Log.e(getClass().getName(), "", e);
            publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.getMessage());
        } catch (IOException e) {
            Log.e(getClass().getName(), "", e);
            publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.getMessage());
        }

        try {
            // The same value limits both the connect and, as the default socket timeout, later
            // reads.
            tc.setConnectTimeout((int) connection[0].getTimeout());
            tc.setDefaultTimeout((int) connection[0].getTimeout());
            tc.connect(connection[0].getAddress(), (int) connection[0].getPort());
            OutputStream outstr = tc.getOutputStream();
            PrintStream ps = new PrintStream(outstr, true);
            // Reading blocks, so it runs on its own thread while this thread only writes.
            Thread reader = new Thread(new TelnetReader(tc));
            reader.start();
            while (!isCancelled()){
                if(termFragment.getCommandToSend() != null){
                    Log.i(getClass().getName(), "String to send recieved: " + termFragment.getCommandToSend());
                    StringBuilder sb = new StringBuilder();
                    if(termFragment.getCommandToSend().startsWith(Data.PROGRESS_UPDATE_SIGNAL)){
                        // Here every tab (byte 9) is preceded by the whole input line, with no
                        // state kept between tabs.
                        if(termFragment.getCommandToSend().split(" ")[1].equals("9")){
                            for (char c : termFragment.getInputConsole().getText().toString().toCharArray()) {
                                outstr.write(c);
                                sb.append(c);
                            }
                        }
                        // Byte.parseByte accepts only 0–127; any other code throws and ends the
                        // session through the catch.
                        outstr.write(Byte.parseByte(termFragment.getCommandToSend().split(" ")[1]));
                        sb.append(termFragment.getCommandToSend().split(" ")[1]);
                        outstr.flush();
                    } else {
                        // println adds the line separator, and the PrintStream autoflushes.
                        ps.println(termFragment.getCommandToSend());
                        publishProgress(Data.PROGRESS_UPDATE_SIGNAL);
                    }
                    termFragment.setCommandToSend(null);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Log.e("", "", e);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(getClass().getName(), "", e);
            publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.getMessage());
        } finally {
            Log.i(getClass().getName(), "finally");
            // disconnect closes the connection whether the loop ended by cancel or by error.
            try {
                tc.disconnect();
            } catch (IOException e) {
                Log.e(getClass().getName(), "", e);
            }
            termFragment.setTaskStillRunning(false);
        }
        Log.i(TAG, "telnet task closed");
        return null;
    }

    @Override
    protected void onProgressUpdate(CharSequence... values) {
        super.onProgressUpdate(values);
        Log.i("", "onProgressUpdate");
        if (Data.PROGRESS_UPDATE_SIGNAL.equals(values[0])) {
            termFragment.openProgressBar(false);
        } else if (Data.PROGRESS_ERROR_SIGNAL.equals(values[0])) {
            Toast.makeText(termFragment.getAct(), termFragment.getAct().getString(R.string.error_during_connection) + "; " + values[1], Toast.LENGTH_LONG).show();
        } else {
            addTextToTextView(values[0]);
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


    class TelnetReader implements Runnable{

        private TelnetClient telnetClient;

        TelnetReader(TelnetClient telnetClient){
            this.telnetClient = telnetClient;
        }

        @Override
        public void run() {
            InputStream instr = telnetClient.getInputStream();
            try {
                byte[] buff = new byte[1024];
                int ret_read = 0;
                do {
                    // Blocks until data arrives; -1 at end of stream ends the loop, and a read of
                    // 0 bytes posts nothing.
                    ret_read = instr.read(buff);
                    if (ret_read > 0) {
                        // Message.obtain(h) targets the UI-thread handler, so the text reaches the
                        // view without this thread touching it.
                        Message m = Message.obtain(h);
                        CharSequence cs;
                        if(encoding != null){
                            cs = new String(buff, 0, ret_read, encoding);
                        } else {
                            cs = new String(buff, 0, ret_read, "US-ASCII");
                        }
                        // Colouring comes before removal so the escape codes are still present
                        // when the ranges are located.
                        if(((GlobalSaver) termFragment.getAct().getApplication()).isPremium() && preferences.getBoolean("telnet_on_off_text_highlighting", true) && Data.REGEX_COLOR_CHECK.matcher(cs).find()){
                            cs = TerminalHelper.colorize(cs);
                        }
                        if(preferences.getBoolean("telnet_hide_spec_characters", true)){
                            cs = TerminalHelper.removeSpecSimbols(cs);
                        }
                        m.obj = cs;
                        m.sendToTarget();
                    }
                } while (ret_read >= 0);
            } catch (IOException e) {
                System.err.println("Exception while reading socket:" + e.getMessage());
                // The read failure is shown as a toast through onProgressUpdate.
                publishProgress(Data.PROGRESS_ERROR_SIGNAL, e.getMessage());
            }
        }
    }

    /**
     * Called on the UI thread from both onProgressUpdate and h; the 100 ms delay lets the view lay
     * out before it scrolls to the bottom.
     */
    private void addTextToTextView(CharSequence cs){
        termFragment.getTerminal().append(cs);
        final Handler han = new Handler();
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                termFragment.getScrollView().fullScroll(ScrollView.FOCUS_DOWN);
                termFragment.getInputConsole().requestFocus();
            }
        }, 100);
        termFragment.openProgressBar(false);
    }
}
