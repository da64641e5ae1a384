package org.nortavik.unixadmin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.nortavik.unixadmin.activities.ConnectionListFragment;
import org.nortavik.unixadmin.activities.MainActivity;
import org.nortavik.unixadmin.util.Connection;
import org.nortavik.unixadmin.util.ConnectionDAO;
import org.nortavik.unixadmin.util.GlobalSaver;
import org.nortavik.unixadmin.util.SshConnectionTask;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Drives the app as a person would: starts the main screen, clicks menu items, rows and context
 * items, and waits for background tasks.
 */
public abstract class AppTestSupport {

    protected static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    @org.junit.After
    public void cancelTasks() {
        if (app().getTerminalConnectionTask() != null) {
            app().getTerminalConnectionTask().cancel(true);
        }
        controller = null;
    }

    protected static MainActivity startMain() {
        return startMain(null);
    }

    /** Starts the main screen with this intent (null: a plain one) and lets it settle. */
    protected static MainActivity startMain(android.content.Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        idle();
        idle();
        return controller.get();
    }

    protected static MainActivity main() {
        return controller.get();
    }

    /** Saves the connection, starts the main screen and taps the connection's row. */
    protected static MainActivity openConnection(Connection connection) throws Exception {
        new ConnectionDAO(RuntimeEnvironment.getApplication()).insertConnection(connection);
        startMain();
        ListView list = connectionList(main()).getListView();
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        idle();
        return main();
    }

    protected static boolean progressShowing() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    protected static org.nortavik.unixadmin.activities.TerminalFragment terminal() {
        return (org.nortavik.unixadmin.activities.TerminalFragment) main().getSupportFragmentManager().findFragmentByTag("terminalFragmentTag");
    }

    protected static String screen() {
        return terminal().getTerminal().getText().toString();
    }

    /** Types a command, presses Send and waits until the session task has taken it. */
    protected static void type(String command) throws Exception {
        terminal().getInputConsole().setText(command);
        terminal().getSendButton().performClick();
        waitUntil(() -> terminal().getCommandToSend() == null);
    }

    protected static void waitFor(final String text) throws Exception {
        waitUntil(() -> screen().contains(text));
    }

    protected static GlobalSaver app() {
        return (GlobalSaver) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper for 300 ms; the sliding pane's animation is stepped too, as drawing
     * would on a device.
     */
    protected static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
            if (controller != null && controller.get().getSlidingPaneLayout() != null) {
                controller.get().getSlidingPaneLayout().computeScroll();
            }
        }
    }

    /** Idles the main looper until the condition holds, failing after 20 s. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        assertTrue("condition not reached in time", poll(condition, 20000));
    }

    /** Idles the main looper until the condition holds; false when it did not within the time. */
    private static boolean poll(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Clears the screen and types the command again until the condition holds, failing after
     * 20 s: the app colours each read on its own, and a coloured answer may come in two reads.
     */
    protected static void typeUntil(String command, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            terminal().getTerminal().setText("");
            type(command);
            if (poll(condition, 2000)) {
                return;
            }
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
        }
    }

    /** The screen's coloured stretches as "colour:text", joined by spaces. */
    protected static String colouredWords() {
        Spanned text = (Spanned) terminal().getTerminal().getText();
        StringBuilder words = new StringBuilder();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            words.append(words.length() == 0 ? "" : " ").append(span.getForegroundColor()).append(':')
                    .append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
        }
        return words.toString();
    }

    /** Builds the options menu as the action bar does and clicks the item with this id. */
    protected static void clickMenu(Activity activity, int id) throws Exception {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        RoboMenuItem item = (RoboMenuItem) menu.findItem(id);
        Field listener = RoboMenuItem.class.getDeclaredField("menuItemClickListener");
        listener.setAccessible(true);
        if (listener.get(item) != null) {
            item.click();
        } else {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
        idle();
    }

    protected static boolean menuItemVisible(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id).isVisible();
    }

    protected static ConnectionListFragment connectionList(MainActivity activity) {
        return (ConnectionListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.connection_list);
    }

    /** A context menu item as the list's long press hands it over, for the row at position. */
    protected static MenuItem contextItem(ListView list, int position, final int itemId) {
        View row = list.getAdapter().getView(position, null, list);
        final ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(row, position, 0);
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class[]{MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? (Object) itemId
                        : method.getName().equals("getMenuInfo") ? info : null);
    }

    /** A connection as the form saves it: empty key fields, the first charset of the list. */
    protected static Connection connection(String name, String protocol, String login, String password,
                                           String address, long port) {
        Connection connection = new Connection(name, protocol, login, password, address, port, 10000);
        connection.setPrivKey("");
        connection.setPassphrase("");
        connection.setCharset("UTF-8");
        return connection;
    }

    /** Stands another key of the same type in place of the one the app stored for its server. */
    protected static void changeStoredHostKey() throws java.io.IOException {
        java.nio.file.Path knownHosts = SshConnectionTask.knownHostsFile(app()).toPath();
        String[] entry = new String(java.nio.file.Files.readAllBytes(knownHosts)).trim().split(" ");
        byte[] key = java.util.Base64.getDecoder().decode(entry[2]);
        key[key.length - 1] ^= 1;
        java.nio.file.Files.write(knownHosts, (entry[0] + " " + entry[1] + " "
                + java.util.Base64.getEncoder().encodeToString(key) + "\n").getBytes());
    }

    protected static Connection saveConnection(String name, String protocol, String login, String password,
                                               String address, long port) {
        Connection connection = connection(name, protocol, login, password, address, port);
        new ConnectionDAO(RuntimeEnvironment.getApplication()).insertConnection(connection);
        return connection;
    }
}
