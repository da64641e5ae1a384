/*
 * Robolectric tests that drive the app's SSH terminal against one embedded SSH server, started
 * once for the whole class and shared by every test. The channel listener registered at startup
 * makes the server write a greeting as each channel opens. Each test opens a connection through
 * the helpers inherited from AppTestSupport and types commands. It then waits on what appears on
 * the screen, in the history preferences or in the connection task. The key test assigns
 * server.allowedKey and never resets it, so that key stays accepted for tests that run after it.
 */
package org.nortavik.unixadmin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.channel.AbstractChannel;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelListener;
import org.apache.sshd.common.channel.ChannelOutputStream;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavik.unixadmin.AppTestSupport;
import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.SshServerFixture;
import org.nortavik.unixadmin.util.Connection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class SshTerminalTest extends AppTestSupport {

    private static final String GREETING = "Welcome to the test box";
    private static SshServerFixture server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The fixture gets a fresh temporary directory, and its port is read later by ssh() for
        // each connection.
        server = new SshServerFixture(Files.createTempDirectory("sftp"));
        // the server greets as soon as the channel is open, before the client asks for a shell
        server.server.addChannelListener(new ChannelListener() {
            @Override
            public void channelOpenSuccess(Channel channel) {
                // The last argument is eofOnClose, so closing the stream after the greeting sends
                // no EOF and the channel stays open for the shell that follows.
                try (OutputStream out = new ChannelOutputStream((AbstractChannel) channel, channel.getRemoteWindow(),
                        LoggerFactory.getLogger(SshTerminalTest.class), SshConstants.SSH_MSG_CHANNEL_DATA, false)) {
                    out.write((GREETING + "\r\n").getBytes());
                } catch (IOException e) {
                    // channelOpenSuccess cannot throw a checked exception, so the write failure is
                    // rethrown unchecked.
                    throw new UncheckedIOException(e);
                }
            }
        });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private static Connection ssh(String password) {
        return connection("box", "SSH", SshServerFixture.USER, password, "127.0.0.1", server.port());
    }

    private void connect(Connection connection) throws Exception {
        openConnection(connection);
        // Both conditions are needed: the progress indicator must be gone and the shell prompt
        // must be on screen before a test may type.
        waitUntil(() -> !progressShowing() && screen().contains("$"));
    }

    @Test
    public void passwordLoginRunsCommandsAndCleansOutput() throws Exception {
        connect(ssh(SshServerFixture.PASSWORD));
        // The label in the terminal view shows the connection as scheme, host and port.
        assertEquals("ssh://127.0.0.1:" + server.port(),
                ((TextView) terminal().getView().findViewById(R.id.connectionStringInTerminal)).getText().toString());

        type("echo $((40+2))");
        waitFor("42");
        // Sent with a real Enter key event rather than type(), so the key handler's submit path is
        // covered too. The shell prints "bold" and then 6*7 followed by x, which gives "bold42x"
        // once the bold and reset sequences are stripped.
        terminal().getInputConsole().setText("printf '\\033[1mbold\\033[0m%s\\n' $((6*7))x");
        terminal().getInputConsole().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("bold42x");
        assertFalse(screen().contains("\u001B"));
        // History keeps the command exactly as typed, escape text included, under a key formed
        // from the index and the connection type.
        assertEquals("printf '\\033[1mbold\\033[0m%s\\n' $((6*7))x", main().getSharedPreferences("history", 0).getString("1_SSH", null));

        type("printf '\\033[2J'; echo cleared");
        // ESC[2J must empty the view, not just be dropped: the earlier "42" has to disappear while
        // "cleared" shows.
        waitUntil(() -> screen().contains("cleared") && !screen().contains("42"));
    }

    @Test
    public void aHostKeyOtherThanTheOneMetFirstIsRefused() throws Exception {
        connect(ssh(SshServerFixture.PASSWORD));
        // The first session is cancelled so the second connection starts fresh against the altered
        // stored key.
        app().getTerminalConnectionTask().cancel(true);
        changeStoredHostKey();
        openConnection(ssh(SshServerFixture.PASSWORD));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("HostKey has been changed"));
        // No prompt means the session never got past the host key check.
        assertFalse(screen().contains("$"));
    }

    @Test
    public void theServersGreetingIsShown() throws Exception {
        connect(ssh(SshServerFixture.PASSWORD));
        // The greeting is written at channel open, before the shell starts, so it must head the
        // screen.
        assertTrue(screen().startsWith(GREETING));
    }

    @Test
    public void keyFilesWithAndWithoutPassphrase() throws Exception {
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        // The server now accepts this public key, and keeps accepting it in every later test,
        // because the server is static.
        server.allowedKey = new ByteArrayBuffer(pair.getPublicKeyBlob()).getRawPublicKey();
        File dir = Files.createTempDirectory("keys").toFile();
        String[] passphrases = {"pass", ""};
        for (String passphrase : passphrases) {
            // The key files are named by passphrase length, so "id4" and "id0".
            File key = new File(dir, "id" + passphrase.length());
            // An empty passphrase writes the private key unencrypted.
            if (passphrase.isEmpty()) {
                pair.writePrivateKey(key.getPath());
            } else {
                pair.writePrivateKey(key.getPath(), passphrase.getBytes());
            }
            // The password is wrong on purpose, so only the key file can make the login succeed.
            Connection connection = ssh("wrong");
            connection.setPrivKey(key.getPath());
            connection.setPassphrase(passphrase);
            connect(connection);
            type("echo key$((1+1))");
            waitFor("key2");
            // The session is cancelled so the next passphrase is tried on a new connection.
            app().getTerminalConnectionTask().cancel(true);
        }
    }

    @Test
    public void coloursOnlyForPremiumWithHighlighting() throws Exception {
        connect(ssh(SshServerFixture.PASSWORD));
        typeUntil("printf 'a\\033[31mred\\033[0m\\n'", () -> screen().contains("ared"));
        // Without premium the colour code is stripped, as "ared" shows, but no coloured span is
        // kept.
        assertEquals("", colouredWords());

        app().setPremium(true);
        // The int value of Color.GREEN, a colon and the coloured word form what colouredWords
        // returns for one span.
        typeUntil("printf 'b\\033[32mgreen\\033[0m\\n'", () -> colouredWords().equals(Color.GREEN + ":green"));
    }

    /** Connects, types "ech", presses Tab and waits until the shell's completion fills the line. */
    private void connectAndCompleteEcho() throws Exception {
        connect(ssh(SshServerFixture.PASSWORD));
        terminal().getInputConsole().setText("ech");
        terminal().getInputConsole().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
        // The shell's completion result is written back into the input field, so the field grows
        // from "ech" to "echo".
        waitUntil(() -> terminal().getInputConsole().getText().toString().startsWith("echo"));
    }

    @Test
    public void tabCompletesAndCtrlCStopsACommand() throws Exception {
        connectAndCompleteEcho();
        // typing on after the completion sends only what was added to the shell's line
        type("echo tab$((1+1))");
        waitFor("tab2");

        type("sleep 100");
        waitFor("sleep 100");
        // The pause lets sleep start running before the interrupt is sent.
        Thread.sleep(500);
        clickMenu(main(), R.id.m_sendSignal);
        // Dialog item 3 sends byte 3 (Ctrl-C), as TelnetTerminalTest sees it echoed as "<ctrl 3>".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // A null command to send means the signal is no longer pending. The shell answering
        // "after5" then proves sleep was interrupted.
        waitUntil(() -> terminal().getCommandToSend() == null);
        type("echo after$((2+3))");
        waitFor("after5");
    }

    @Test
    public void clearingACompletedLineAddsNothingToIt() throws Exception {
        connectAndCompleteEcho();
        // Submitting an empty line after a completion clears it. The next check makes sure no
        // literal "null" reaches the shell.
        type("");
        type("echo done$((1+1))");
        waitFor("done2");
        assertFalse(screen().contains("null"));
    }

    @Test
    public void historyWalksStoredCommands() throws Exception {
        connect(ssh(SshServerFixture.PASSWORD));
        TerminalFragment t = terminal();
        t.getView().findViewById(R.id.history_back).performClick();
        assertEquals(main().getString(R.string.command_history_empty), ShadowToast.getTextOfLatestToast());

        type("echo one");
        type("echo two");
        // A repeat of the latest command is stored once, so the size is 2, not 3.
        type("echo two");
        assertEquals(2, main().getSharedPreferences("history", 0).getInt("size_SSH", 0));
        t.getView().findViewById(R.id.history_back).performClick();
        assertEquals("echo two", t.getInputConsole().getText().toString());
        t.getView().findViewById(R.id.history_back).performClick();
        // Back walks from newest to oldest and stops there: two, one, then one again.
        t.getView().findViewById(R.id.history_back).performClick();
        assertEquals("echo one", t.getInputConsole().getText().toString());
        t.getView().findViewById(R.id.history_forward).performClick();
        // Forward stops at the newest entry, so two presses from "echo one" end on "echo two".
        t.getView().findViewById(R.id.history_forward).performClick();
        assertEquals("echo two", t.getInputConsole().getText().toString());

        clickMenu(main(), R.id.m_cleanHistory);
        assertEquals(0, main().getSharedPreferences("history", 0).getInt("size_SSH", 0));
    }

    @Test
    public void refreshRecreateDisconnectAndExit() throws Exception {
        connect(ssh(SshServerFixture.PASSWORD));
        Object first = app().getTerminalConnectionTask();
        clickMenu(main(), R.id.m_refresh);
        waitUntil(() -> screen().contains("$"));
        Object second = app().getTerminalConnectionTask();
        // Refresh replaces the connection task and cancels the old one.
        assertNotSame(first, second);
        assertTrue(((android.os.AsyncTask<?, ?, ?>) first).isCancelled());

        controller.recreate();
        idle();
        // The task is held by the application, so recreating the activity keeps the same session.
        assertSame(second, app().getTerminalConnectionTask());
        type("echo again$((1+2))");
        waitFor("again3");

        clickMenu(main(), R.id.m_disconnect);
        idle();
        assertTrue(((android.os.AsyncTask<?, ?, ?>) second).isCancelled());
        // Disconnect cancels the task, shows the no-connections fragment and removes the terminal
        // fragment.
        assertNotNull(main().getSupportFragmentManager().findFragmentByTag("noActiveConnections"));
        assertEquals(null, main().getSupportFragmentManager().findFragmentByTag("terminalFragmentTag"));

        openConnection(ssh(SshServerFixture.PASSWORD));
        clickMenu(main(), R.id.m_exit);
        assertTrue(main().isFinishing());
    }

    @Test
    public void refreshDoesNotHoldTheScreenWhileTheOldSessionWindsDown() throws Exception {
        // The socket on a free port never speaks SSH, so the handshake stalls. Refresh must still
        // return within 5 seconds.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            openConnection(connection("silent", "SSH", "u", "p", "127.0.0.1", silent.getLocalPort()));
            long start = System.currentTimeMillis();
            clickMenu(main(), R.id.m_refresh);
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    @Test
    public void wrongPasswordOrClosedPortIsReported() throws Exception {
        openConnection(ssh("wrong"));
        String error = main().getString(R.string.error_during_connection);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(error));
        assertFalse(progressShowing());

        ShadowToast.reset();
        // The port is bound and then closed so that nothing listens on it and the connect is
        // refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        openConnection(connection("x", "SSH", "u", "p", "127.0.0.1", port));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(error));
        assertFalse(progressShowing());
    }

    @Test
    public void appearanceFollowsSshSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("ssh_font_size_new", "21").putInt("ssh_font_color", Color.GREEN).commit();
        openConnection(ssh(SshServerFixture.PASSWORD));
        // The text size is in pixels, and dividing by scaledDensity gives back the 21 sp stored as
        // a string.
        assertEquals(21f, terminal().getTerminal().getTextSize() / main().getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals(Color.GREEN, terminal().getTerminal().getCurrentTextColor());
    }
}
