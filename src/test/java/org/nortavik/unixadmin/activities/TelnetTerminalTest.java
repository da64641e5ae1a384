/*
 * Robolectric tests of the Telnet terminal against one TelnetServerFixture shared by the class.
 * Judging by what the tests wait for, the server greets with "Welcome", answers a line with "you
 * said:" and the line upper-cased, and echoes a control byte as "<ctrl N>". It also answers "cyr"
 * with Cyrillic text and "color" with red escape codes, and it counts sessions. telnet(charset)
 * builds each connection with an empty user and password. Passing null as the charset leaves the
 * connection's default charset.
 */
package org.nortavik.unixadmin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavik.unixadmin.AppTestSupport;
import org.nortavik.unixadmin.R;
import org.nortavik.unixadmin.TelnetServerFixture;
import org.nortavik.unixadmin.util.Connection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TelnetTerminalTest extends AppTestSupport {

    private static TelnetServerFixture server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TelnetServerFixture();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private static Connection telnet(String charset) {
        Connection connection = connection("t", "Telnet", "", "", "127.0.0.1", server.port());
        connection.setCharset(charset);
        return connection;
    }

    private void connect(String charset) throws Exception {
        openConnection(telnet(charset));
        waitFor("Welcome");
        assertFalse(progressShowing());
        // 0xFF is the Telnet IAC byte, and it must not show on screen, so option negotiation must
        // not leak into the text.
        assertFalse(screen().contains("\u00ff"));
    }

    @Test
    public void connectsAndDecodesWithTheConnectionCharset() throws Exception {
        connect("windows-1251");
        type("cyr");
        // The reply is readable only if the bytes are decoded with windows-1251.
        waitFor("Привет");
    }

    @Test
    public void commandsReachTheServerAndAreStoredInHistory() throws Exception {
        connect(null);
        type("hello");
        waitFor("you said: HELLO");
        terminal().getInputConsole().setText("again");
        terminal().getInputConsole().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("you said: AGAIN");
        // History is counted per connection type, so these two lines land in size_Telnet.
        assertEquals(2, main().getSharedPreferences("history", 0).getInt("size_Telnet", 0));
        terminal().getView().findViewById(R.id.history_back).performClick();
        assertEquals("again", terminal().getInputConsole().getText().toString());
    }

    @Test
    public void signalsAndTabSendControlBytes() throws Exception {
        connect(null);
        clickMenu(main(), R.id.m_sendSignal);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Signal item 3 goes out as raw byte 3.
        waitFor("<ctrl 3>");
        terminal().getInputConsole().setText("ls");
        terminal().getInputConsole().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
        // Tab on a key-down sends byte 9 at once.
        waitFor("<ctrl 9>");
        terminal().getInputConsole().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
        waitUntil(() -> terminal().getCommandToSend() == null);
        type("");
        waitFor("you said: LS");
        // Splitting with limit -1 keeps trailing empty parts, so the count of pieces minus one is
        // the number of tabs. For example, "a<ctrl 9>b" splits into 2 pieces, giving 1. Exactly
        // one means the key-up event sent no second tab.
        assertEquals(1, screen().split("<ctrl 9>", -1).length - 1);
    }

    @Test
    public void coloursOnlyForPremiumWithHighlighting() throws Exception {
        connect(null);
        type("color");
        waitFor("red");
        assertEquals("", colouredWords());
        // The screen is emptied so the uncoloured "red" from the first run cannot satisfy the
        // premium check.
        terminal().getTerminal().setText("");
        app().setPremium(true);
        typeUntil("color", () -> colouredWords().equals(Color.RED + ":red") && !screen().contains("\u001B"));
    }

    @Test
    public void refreshReconnectsAndDisconnectReturnsToMainScreen() throws Exception {
        connect(null);
        int before = server.sessions.get();
        clickMenu(main(), R.id.m_refresh);
        // The server's session counter rising by one shows that refresh opened a new Telnet
        // session.
        waitUntil(() -> server.sessions.get() == before + 1 && screen().contains("Welcome"));

        clickMenu(main(), R.id.m_disconnect);
        idle();
        assertNotNull(main().getSupportFragmentManager().findFragmentByTag("noActiveConnections"));
        assertEquals(null, main().getSupportFragmentManager().findFragmentByTag("terminalFragmentTag"));
    }

    @Test
    public void refusedPortIsReported() throws Exception {
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        // Closing the socket leaves a port with no listener, so the connect is refused.
        closed.close();
        openConnection(connection("t", "Telnet", "", "", "127.0.0.1", port));
        String error = main().getString(R.string.error_during_connection);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(error));
        assertFalse(progressShowing());
    }

    @Test
    public void appearanceFollowsTelnetSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("telnet_font_size_new", "9").putInt("telnet_back_color", Color.BLUE).commit();
        connect(null);
        assertEquals(9f, terminal().getTerminal().getTextSize() / main().getResources().getDisplayMetrics().scaledDensity, 0.01);
        // The Telnet background colour is applied as a ColorDrawable on the fragment's view.
        assertEquals(Color.BLUE, ((android.graphics.drawable.ColorDrawable) terminal().getView().getBackground()).getColor());
    }
}
